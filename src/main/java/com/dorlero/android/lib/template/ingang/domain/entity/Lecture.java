/*
 * Holds one lecture row as a greenDAO entity that can also be parcelled, queued for download and
 * played. The user's streaming-quality setting is mapped to one of four movie path fields.
 * Playback URIs are resolved by trying downloaded files first, checked against the download queue
 * table, then web URLs built from the static current server. Downloaded files sit in a per-course,
 * per-lecture directory, named by an MD5 hash of the last path segment of a movie path plus ".dv".
 * Ordinals and list position are computed from the transient course, which must be set before
 * those getters are called.
 */
package com.dorlero.android.lib.template.ingang.domain.entity;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.dorlero.android.lib.doyacmediaplayer.VideoQuality;
import com.dorlero.android.lib.template.domain.entity.BinaryDownloadQueueEntry;
import com.dorlero.android.lib.template.domain.entity.BinaryDownloadQueueEntryDao;
import com.dorlero.android.lib.template.domain.entity.Payment;
import com.dorlero.android.lib.template.downloader.Downloader;
import com.dorlero.android.lib.template.ingang.R;
import com.dorlero.android.lib.template.ingang.domain.DatabaseManagerIngang;
import com.dorlero.android.lib.template.ingang.downloader.VideoDownloadable;
import com.dorlero.android.lib.template.ingang.player.MovieServer;
import com.dorlero.android.lib.template.ingang.player.Playable;
import com.dorlero.android.lib.template.ingang.player.SubtitleUtil;
import com.dorlero.android.lib.template.settings.AppSettings;
import com.dorlero.android.lib.template.settings.StreamingQuality;
import com.dorlero.libdoyacutils.UtilityFunctions;

import io.reactivex.Single;

import java.io.File;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.annotation.Convert;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Keep;
import org.greenrobot.greendao.annotation.Property;
import org.greenrobot.greendao.annotation.Transient;
import org.greenrobot.greendao.annotation.Unique;

/**
 * Each instance acts as a database row, a parcel payload, a download source and a player source.
 * Only the non-transient fields are persisted and parcelled.
 */
@Entity
public class Lecture implements Parcelable, VideoDownloadable, Playable {

    private static final String TAG = "Lecture";

    /**
     * Static and mutable, so it is shared by every Lecture. Every web URL built after a change
     * uses the new server, while URLs already built keep the old one.
     */
    public static MovieServer currentServer = MovieServer.MAIN;

    @Id
    private Long id;

    //강좌번호
    private long no;

    /**
     * Marked unique: link_db and melody_no. Names are not: lectures of different courses may
     * share one.
     */
    @Unique
    private String link_db;

    //강좌순서번호
    private int rank;

    //상품유형별 고유키
    private String typedPk;

    private String flag;

    //상품유형 - 21:무료특강/22:무료단기/23:무료타임/24:패키지/25:유료특강
    private String type;

    //온라인여부 - Y/N
    private String onflag;

    //멜로디번호
    @Unique
    @Property(nameInDb = "MELODY_NO")
    private String melody_no;

    //강좌명
    private String name;

    //강좌상세명
    private String subName;

    //강좌동영상명(mp4)
    private String movie;

    //강좌동영상명(mp4) 하위동영상
    private String movie2;

    //강좌동영상명(모바일용)
    private String movie_mobile;

    //강좌시간
    private int lecture_time;

    //상품이미지명1
    private String image1;

    //상품이미지명2
    private String image2;

    //강좌동영상명(EPS형식)
    private String movie_eps;

    //강좌동영상명(HD)
    private String movie_hd;

    //분류(0:강좌,1:주차제목)
    private int group_chk;

    /**
     * Nullable, so null means the flag was never set. The converter stores it as a string column,
     * and the parcel code writes it as a value so that the null survives.
     */
    @Convert(converter = ZeroOrOneConverter.class, columnType = String.class)
    private Boolean hasError = null;

    //강좌아이콘URL
    private String iconUrl;

    /**
     * Not stored and not parcelled. getCourseId, getLectureOrdinal, getWeekTitleOrdinal and
     * getLecturePosition all dereference it, so it must be set before any of those calls.
     */
    @Keep
    @Transient
    private Course transientCourse;

    //상품가격
    @Keep
    @Transient
    private CoursePayment transientCoursePayment;

    //marks position
    @Keep
    @Transient
    private int lectureOrdinal, weekTitleOrdinal;

    private String movieServer;

    /**
     * Not stored and not parcelled, like the other transient fields, so it is lost across a
     * database reload or a parcel round trip.
     */
    @Keep
    @Transient
    private LectureLastPosition transientLastPosition;

    public Lecture() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding a field means adding it
     * at the same spot in both methods. Transient course, payment, ordinals and last position are
     * not restored.
     */
    protected Lecture(Parcel in) {
        // readValue is paired with writeValue so that an unsaved lecture keeps a null id instead
        // of becoming 0.
        id = (Long) in.readValue(Long.class.getClassLoader());
        no = in.readLong();
        link_db = in.readString();
        rank = in.readInt();
        typedPk = in.readString();
        flag = in.readString();
        type = in.readString();
        onflag = in.readString();
        melody_no = in.readString();
        name = in.readString();
        subName = in.readString();
        movie = in.readString();
        movie2 = in.readString();
        movie_mobile = in.readString();
        lecture_time = in.readInt();
        image1 = in.readString();
        image2 = in.readString();
        movie_eps = in.readString();
        movie_hd = in.readString();
        group_chk = in.readInt();
        iconUrl = in.readString();
        // The Boolean is boxed, so null, true and false all round-trip.
        hasError = (Boolean) in.readValue(Boolean.class.getClassLoader());
        movieServer = in.readString();
    }

    public static final Creator<Lecture> CREATOR = new Creator<Lecture>() {
        @Override
        public Lecture createFromParcel(Parcel in) {
            return new Lecture(in);
        }

        @Override
        public Lecture[] newArray(int size) {
            return new Lecture[size];
        }
    };

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getNo() {
        return no;
    }

    public void setNo(long no) {
        this.no = no;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getTypedPk() {
        return typedPk;
    }

    public void setTypedPk(String typedPk) {
        this.typedPk = typedPk;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOnflag() {
        return onflag;
    }

    public void setOnflag(String onflag) {
        this.onflag = onflag;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubName() {
        return subName;
    }

    public void setSubName(String subName) {
        this.subName = subName;
    }

    public String getMovie() {
        return movie;
    }

    public void setMovie(String movie) {
        this.movie = movie;
    }

    public String getMovie2() {
        return movie2;
    }

    public void setMovie2(String movie2) {
        this.movie2 = movie2;
    }

    public String getImage1() {
        return image1;
    }

    public void setImage1(String image1) {
        this.image1 = image1;
    }

    public String getImage2() {
        return image2;
    }

    public void setImage2(String image2) {
        this.image2 = image2;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }


    public void setLectureOrdinal(int lectureOrdinal) {
        this.lectureOrdinal = lectureOrdinal;
    }

    public void setWeekTitleOrdinal(int weekTitleOrdinal) {
        this.weekTitleOrdinal = weekTitleOrdinal;
    }

    public Course getTransientCourse() {
        return transientCourse;
    }

    public void setTransientCourse(Course transientCourse) {
        this.transientCourse = transientCourse;
    }

    public CoursePayment getTransientCoursePayment() {
        return transientCoursePayment;
    }

    public void setTransientCoursePayment(CoursePayment transientCoursePayment) {
        this.transientCoursePayment = transientCoursePayment;
    }

    public Boolean getHasError() {
        return hasError;
    }

    public void setHasError(Boolean hasError) {
        this.hasError = hasError;
    }

    public LectureLastPosition getTransientLastPosition() {
        return transientLastPosition;
    }

    public void setTransientLastPosition(LectureLastPosition transientLastPosition) {
        this.transientLastPosition = transientLastPosition;
    }

    public String getMovieServer() {
        return movieServer;
    }

    public void setMovieServer(String movieServer) {
        this.movieServer = movieServer;
    }






    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the read order that the Parcel constructor relies on.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // id and hasError may be null (a lecture not saved yet, a check not run), so they go as values
        dest.writeValue(id);
        dest.writeLong(no);
        dest.writeString(link_db);
        dest.writeInt(rank);
        dest.writeString(typedPk);
        dest.writeString(flag);
        dest.writeString(type);
        dest.writeString(onflag);
        dest.writeString(melody_no);
        dest.writeString(name);
        dest.writeString(subName);
        dest.writeString(movie);
        dest.writeString(movie2);
        dest.writeString(movie_mobile);
        dest.writeInt(lecture_time);
        dest.writeString(image1);
        dest.writeString(image2);
        dest.writeString(movie_eps);
        dest.writeString(movie_hd);
        dest.writeInt(group_chk);
        dest.writeString(iconUrl);
        dest.writeValue(hasError);
        dest.writeString(movieServer);
    }

    public String getMelody_no() {
        return melody_no;
    }

    public void setMelody_no(String melody_no) {
        this.melody_no = melody_no;
    }

    /**
     * Parses the stored string as a decimal number. Integer.parseInt throws NumberFormatException
     * on null or on non-numeric text.
     */
    public int getMelodyNo() {
        return Integer.parseInt(melody_no);
    }

    /**
     * Stores the number as its decimal string, so 7 becomes "7" in the unique MELODY_NO column.
     */
    public void setMelodyNo(int melody_no) {
        this.melody_no = String.valueOf(melody_no);
    }

    public String getLink_db() {
        return link_db;
    }

    public void setLink_db(String link_db) {
        this.link_db = link_db;
    }

    /**
     * The camelCase accessors from here on only delegate to the underscore ones, so both names
     * read and write the same field.
     */
    public String getLinkDb() {
        return getLink_db();
    }

    public void setLinkDb(String link_db) {
        setLink_db(link_db);
    }

    public String getMovie_mobile() {
        return movie_mobile;
    }

    public void setMovie_mobile(String movie_mobile) {
        this.movie_mobile = movie_mobile;
    }

    public String getMovieMobile() {
        return getMovie_mobile();
    }

    public void setMovieMobile(String movie_mobile) {
        setMovie_mobile(movie_mobile);
    }

    public int getLecture_time() {
        return lecture_time;
    }

    public void setLecture_time(int lecture_time) {
        this.lecture_time = lecture_time;
    }

    public int getLectureTime() {
        return getLecture_time();
    }

    public void setLectureTime(int lecture_time) {
        setLecture_time(lecture_time);
    }

    public String getMovie_eps() {
        return movie_eps;
    }

    public void setMovie_eps(String movie_eps) {
        this.movie_eps = movie_eps;
    }

    public String getMovieEps() {
        return getMovie_eps();
    }

    public void setMovieEps(String movie_eps) {
        setMovie_eps(movie_eps);
    }

    public String getMovie_hd() {
        return movie_hd;
    }

    public void setMovie_hd(String movie_hd) {
        this.movie_hd = movie_hd;
    }

    public String getMovieHd() {
        return getMovie_hd();
    }

    public void setMovieHd(String movie_hd) {
        setMovie_hd(movie_hd);
    }

    public int getGroup_chk() {
        return group_chk;
    }

    public void setGroup_chk(int group_chk) {
        this.group_chk = group_chk;
    }


    /**
     * Returns the database key, which is null until the entity has been inserted.
     */
    @Override
    public Long getEntityId() {
        return getId();
    }

    @Override
    public Single<List<BinaryDownloadQueueEntry>> makeBinaryDownloadListRx(Context context) {
        // Passing null makes the two-argument version pick the quality from the user's streaming
        // setting.
        return makeBinaryDownloadListRx(context, null);
    }

    @Override
    public Single<List<BinaryDownloadQueueEntry>> makeBinaryDownloadListRx(Context context, VideoQuality videoQuality) {

        List<BinaryDownloadQueueEntry> list = new ArrayList<>();

        //video
        if (getMovie() != null) {

            // Creates the dv subdirectory up front so that the destination paths below are valid.
            Downloader.makeSubDirectory(getDirectory(context), "dv");

            String videoPath;
            // A null quality means the user's setting decides. An explicit quality is used as
            // given, with no fallback.
            if (videoQuality == null) {

                final StreamingQuality streamingQuality = AppSettings.Companion.getSettings(context).getStreamingQuality();

                VideoQuality markedVideoQuality = null;

                // HIGH maps to HD and MIDDLE maps to SD. Any other setting leaves the quality
                // null.
                switch (streamingQuality) {
                    case HD_PLUS:
                        markedVideoQuality = VideoQuality.HD_PLUS;
                        break;
                    case HIGH:
                        markedVideoQuality = VideoQuality.HD;
                        break;
                    case MIDDLE:
                        markedVideoQuality = VideoQuality.SD;
                        break;
                    case EPS:
                        markedVideoQuality = VideoQuality.EPS;
                        break;
                }

                videoPath = videoPath(markedVideoQuality);

                // Falls back to movie (the HD path) when the chosen quality has no path. For
                // example, MIDDLE with an empty movie2 downloads movie instead.
                if (videoPath == null || videoPath.isEmpty()) {
                    videoPath = videoPath(VideoQuality.HD);
                }

            } else
                videoPath = videoPath(videoQuality);

            // The source URL is the free or paid base of the current server followed by the chosen
            // quality's path.
            String from = getMovieWebPath() + videoPath;
            String[] arr = getMovie().split("/");
            // The local name comes from the last segment of movie, whichever quality is fetched.
            // For "a/b/lec01.mp4", the hash of "lec01.mp4" plus ".dv" is used.
            String video_dv_name = convertDV(arr[arr.length - 1]);

            if (video_dv_name != null) {
                String to = new File(getDirectory(context), "dv/" + video_dv_name).getPath();

                BinaryDownloadQueueEntry videoEntry = new BinaryDownloadQueueEntry(from, to);
                // Only the video entry is marked as needing the cryptor. The subtitle and icon
                // entries are not.
                videoEntry.setCryptorRequired(true);
                list.add(videoEntry);

                //subtitle
                Uri subtitleFrom = SubtitleUtil.Companion.toVTTUri(Uri.parse(from));
                // The subtitle sits beside the video under the same hash name, with ".dv" replaced
                // by ".vtt".
                String subtitleTo = new File(getDirectory(context), "dv/" + video_dv_name.replace(".dv", ".vtt")).getPath();

                BinaryDownloadQueueEntry subtitleEntry = new BinaryDownloadQueueEntry(subtitleFrom.toString(), subtitleTo);
                list.add(subtitleEntry);
            }
        }

        //icon
        if (getIconUrl() != null) {

            Downloader.makeSubDirectory(getDirectory(context), "image");

            // The icon is saved under the fixed name image/icon, which is the path
            // getIconUrl(Context) checks before falling back to the web.
            String from = context.getString(R.string.domain) + getIconUrl();
            String to = new File(getDirectory(context), "image/icon").getPath();

            BinaryDownloadQueueEntry iconEntry = new BinaryDownloadQueueEntry(from, to);
            list.add(iconEntry);
        }

        return Single.just(list);
    }

    @Override
    public File getDirectory(Context context) {
        // Example: with typedPk "P1" and no 42, files go under the data directory at
        // /data/<package>/download/P1/lecture/42.
        File root = new File(Environment.getDataDirectory(), "/data/" + context.getPackageName() + "/download");

        return new File(root, getTypedPk() + "/lecture/" + getNo());
    }

    @Override
    public String getTitle() {
        return name;
    }

    /**
     * Per the group_chk field comment, 1 marks a week-title row and 0 marks a lecture.
     */
    public boolean isWeekTitle() {
        return group_chk == 1;
    }

    @Override
    public Payment getPayment() {
        return getTransientCoursePayment();
    }

    @Override
    public String getCourseId() {
        // Uses the transient course's key, not this lecture's own typedPk field.
        return getTransientCourse().getTypedPk();
    }

    @Override
    public String getLectureId() {
        return String.valueOf(getNo());
    }

    public Class<? extends Course> getCourseType() {
        return Course.getCourseType(typedPk);
    }

    /**
     * Checks the local names derived from movie, movie_hd and movie2, in that order, and returns
     * the first file that exists. It does not consult the download records. If none is found, it
     * returns null when forceOffline is true, otherwise the web URL of movie.
     */
    public Uri getVideoUri(Context context, boolean forceOffline) {

        String[] moviePathList = {getMovie(), getMovieHd(), getMovie2()};

        for (String moviePath : moviePathList) {

            if (moviePath != null && !moviePath.isEmpty()) {
                String video_dv_name;
                String[] array = moviePath.split("/");
                String movieDv = array[array.length - 1];
                video_dv_name = convertDV(movieDv);

                File file = new File(getDirectory(context), "dv/" + video_dv_name);

                if (file.exists())
                    return Uri.fromFile(file);
            }

        }

        return forceOffline ? null : Uri.parse(getMovieWebPath() + getMovie());
    }

    // free (special) courses and paid courses are served from different paths
    private String getMovieWebPath() {

        // Compares classes with equals, so only exactly SpecialCourse gets the free path. Every
        // other type, including any subclass, gets the paid path.
        if (getCourseType().equals(SpecialCourse.class))
            return currentServer.toStringForFree();

        return currentServer.toStringForPaid();
    }

    /**
     * SD maps to movie2, HD to movie, HD_PLUS to movie_hd and EPS to movie_eps. Any other constant
     * yields null.
     */
    private String videoPath(VideoQuality videoQuality) {

        switch (videoQuality) {

        case HD:
            return getMovie();

        case SD:
            return getMovie2();

        case HD_PLUS:
            return getMovieHd();

        case EPS:
            return getMovieEps();

        default:
            return null;

        }

    }

    /**
     * Maps the streaming setting the same way as the download code. An unmatched setting passes a
     * null quality, which makes the delegate skip straight to the broad searches.
     */
    public Uri getVideoUri(Context context, DatabaseManagerIngang databaseManager) {

        Log.e(TAG, "getVideoUri(Context) called!");

        StreamingQuality streamingQuality = AppSettings.Companion.getSettings(context).getStreamingQuality();

        VideoQuality videoQuality = null;
        switch (streamingQuality) {
            case HD_PLUS:
                videoQuality = VideoQuality.HD_PLUS;
                break;
            case HIGH:
                videoQuality = VideoQuality.HD;
                break;
            case MIDDLE:
                videoQuality = VideoQuality.SD;
                break;
            case EPS:
                videoQuality = VideoQuality.EPS;
                break;
        }

        return getVideoUri(context, videoQuality, databaseManager);
    }

    /**
     * Tries five steps in order: the requested quality offline, any quality offline, the requested
     * quality on the web, the preferred setting on the web, then any quality on the web. An
     * offline file counts only if checkOfflineVideo accepts it. Returns null when no quality has a
     * path.
     */
    public Uri getVideoUri(Context context, VideoQuality videoQuality, DatabaseManagerIngang databaseManager) {

        Log.e(TAG, "videoQuality=" + (videoQuality == null ? "NULL" : videoQuality));

        if (videoQuality != null) {
            Uri uri = getOfflineVideoUri(context, videoQuality);
            Log.e(TAG, "videoQuality is NOT NULL!! getOfflineVideoUri(context, videoQuality)=" + (uri == null ? "NULL" : uri));
            if (uri != null)
                if (checkOfflineVideo(uri, databaseManager)) return uri;
        }

        Log.e(TAG, "videoQuality is NULL!! start searching...");

        // Iterates in enum declaration order, so when several downloads pass the check, the
        // earliest constant wins.
        for (VideoQuality item : VideoQuality.values()) {

            Uri uri = getOfflineVideoUri(context, item);
            Log.e(TAG, "search for " + item + "... /// " + (uri == null ? "NULL" : uri));

            if (uri != null)
                if (checkOfflineVideo(uri, databaseManager)) return uri;

        }

        Log.e(TAG, "No downloaded files! Let's get from web!!");

        // Once no verified local file exists, the explicitly requested quality's web URL is
        // preferred.
        if (videoQuality != null) {
            Uri uri = getWebVideoUri(videoQuality);
            Log.e(TAG, "videoQuality is NOT NULL!! getWebVideoUri(videoQuality)=" + (uri == null ? "NULL" : uri));
            if (uri != null) return uri;
        }

        Log.e(TAG, "videoQuality is NULL!! start preferred quality searching...");

        final StreamingQuality streamingQuality = AppSettings.Companion.getSettings(context).getStreamingQuality();

        VideoQuality markedVideoQuality = null;

        switch (streamingQuality) {
            case HD_PLUS:
                markedVideoQuality = VideoQuality.HD_PLUS;
                break;
            case HIGH:
                markedVideoQuality = VideoQuality.HD;
                break;
            case MIDDLE:
                markedVideoQuality = VideoQuality.SD;
                break;
            case EPS:
                markedVideoQuality = VideoQuality.EPS;
                break;
        }

        if (markedVideoQuality != null) {
            Uri uri = getWebVideoUri(markedVideoQuality);
            Log.e(TAG, "search for preferred quality(" + markedVideoQuality + ")... /// " + (uri == null ? "NULL" : uri));
            if (uri != null) return uri;
        }

        Log.e(TAG, "videoQuality is NULL!! start searching...");

        // The last resort returns the first quality, in enum order, that has a non-empty path.
        for (VideoQuality item : VideoQuality.values()) {
            Uri uri = getWebVideoUri(item);
            Log.e(TAG, "search for " + item + "... /// " + (uri == null ? "NULL" : uri));
            if (uri != null) return uri;
        }

        return null;
    }

    /**
     * Unlike the download code, the file name is hashed from the given quality's own path segment.
     * Only existence is checked here, not completeness or the hash.
     */
    public Uri getOfflineVideoUri(Context context, VideoQuality videoQuality) {
        String videoPath = videoPath(videoQuality);

        if (videoPath == null) return null;

        String video_dv_name;
        String[] array = videoPath.split("/");
        String movieDv = array[array.length - 1];
        video_dv_name = convertDV(movieDv);

        File file = new File(getDirectory(context), "dv/" + video_dv_name);

        return file.exists() ? Uri.fromFile(file) : null;
    }

    public Uri getWebVideoUri(VideoQuality videoQuality) {
        String videoPath = videoPath(videoQuality);

        Log.e(TAG, "getWebVideoUri().videoPath=" + (videoPath == null ? "NULL" : videoPath));

        // Returns null for a null or empty path. Otherwise it returns the server base plus the
        // path.
        return videoPath != null && !videoPath.isEmpty() ? Uri.parse(getMovieWebPath() + videoPath(videoQuality)) : null;
    }

    /**
     * Prefers the downloaded icon file. If none exists, it returns the web address built from the
     * domain resource plus iconUrl.
     */
    public Uri getIconUrl(Context context) {

        File file = new File(getDirectory(context), "image/icon");

        if (file.exists())
            return Uri.fromFile(file);
        else //domain
            return Uri.parse(context.getString(R.string.domain) + getIconUrl());
    }

    /**
     * Accepts a file only when a queue entry has the same destination and a completion date. If
     * that entry holds an md5, it must also be marked checked and equal the file's MD5. For
     * example, entry md5 null with a completion date gives true, and md5 set but unchecked gives
     * false.
     */
    public static boolean checkOfflineVideo(Uri videoUri, DatabaseManagerIngang databaseManager) {

        // Converts the file URI back to a plain path so that it compares equal to the Destination
        // stored by makeBinaryDownloadListRx, which also used File.getPath.
        String destination = new File(URI.create(videoUri.toString())).getPath();

        Log.e(TAG, "checkOfflineVideo:::destination=" + destination);

        BinaryDownloadQueueEntry entry = databaseManager.getDaoSession()
                .getBinaryDownloadQueueEntryDao()
                .queryBuilder()
                .where(BinaryDownloadQueueEntryDao.Properties.Destination.eq(destination))
                .limit(1)
                .unique();

        File file = new File(URI.create(videoUri.toString()));

        // The file's MD5 is computed before the entry is examined, so it runs even when no entry
        // exists.
        String fileMD5 = UtilityFunctions.MD5.calculateMD5(file, 4096L);

        Log.e(TAG, "file.md5 ===>>> " + fileMD5);
        Log.e(TAG, "entry.md5 ===>>> " + (entry == null ? "NULL" : entry.getMd5()));

        boolean md5Success;

        //if download.md5 is not null
        if (entry != null && entry.getMd5() != null)
            //success only if md5 was checked and matches the file
            md5Success = entry.isMd5Checked() && fileMD5.equals(entry.getMd5());
        else
            //no md5 to compare
            md5Success = true;

        return entry != null && entry.getCompleteDate() != null && md5Success;
    }

    /**
     * Returns the first quality, in enum order, whose path prefixed with "/" equals the URI path
     * exactly. For example, path "/vod/a.mp4" with movie "vod/a.mp4" gives HD. Returns null for a
     * null URI or no match.
     */
    public VideoQuality detectQuality(Uri videoUri) {

        if (videoUri == null) return null;

        for (VideoQuality item : VideoQuality.values()) {

            Log.v(TAG, "videoPath(quality)=" + "/" + videoPath(item));
            Log.v(TAG, "sourceUri.getPath()=" + videoUri.getPath());

            if (videoUri.getPath().equals("/" + videoPath(item))) return item;

        }

        return null;
    }


    /**
     * Zero means not yet computed, because ordinals start at 1. A week-title row never gets a
     * lecture ordinal, so for it this runs mapOrdinal on every call and returns 0.
     */
    public int getLectureOrdinal() {

        if (lectureOrdinal == 0)
            mapOrdinal();

        return lectureOrdinal;
    }

    /**
     * Same lazy rule. A non-title lecture keeps 0 here and rescans on each call.
     */
    public int getWeekTitleOrdinal() {

        if (weekTitleOrdinal == 0)
            mapOrdinal();

        return weekTitleOrdinal;
    }

    /**
     * Numbers week titles and lectures separately and restarts both counters in each container. It
     * also writes ordinals into every sibling Lecture object, and rows are matched to this one by
     * no. Example container [W, L, L, W, L] gives weeks 1 and 2 and lectures 1, 2 and 3.
     */
    private void mapOrdinal() {

        for (LectureContainer lectureContainer : getTransientCourse().getLectureContainers()) {

            int lectureOrdinal = 1;
            int weekTitleOrdinal = 1;

            for (Lecture lecture : lectureContainer.getLectures()) {

                if (lecture.isWeekTitle()) {
                    lecture.setWeekTitleOrdinal(weekTitleOrdinal);

                    if (lecture.getNo() == getNo())
                        this.weekTitleOrdinal = weekTitleOrdinal;

                    weekTitleOrdinal++;

                } else {
                    lecture.setLectureOrdinal(lectureOrdinal);

                    if (lecture.getNo() == getNo())
                        this.lectureOrdinal = lectureOrdinal;

                    lectureOrdinal++;
                }
            }
        }

    }

    /**
     * Returns a flat zero-based index across all containers, with week titles counted. With
     * containers of 3 and 2 items, the second item of the second container gives 4. Returns -1
     * when no row has this no.
     */
    public int getLecturePosition() {

        int transientPosition = 0;

        for (LectureContainer lectureContainer : getTransientCourse().getLectureContainers()) {

            for (Lecture lecture : lectureContainer.getLectures()) {

                if (lecture.getNo() == getNo())
                    return transientPosition;

                transientPosition++;
            }
        }

        return -1;
    }

    /**
     * Hashes the name's bytes in the platform default charset with MD5 and returns lowercase hex
     * plus ".dv", which is 32 hex digits before the extension. Returns null if MD5 is unavailable.
     */
    private static String convertDV(String movie_name) {

        try {

            java.security.MessageDigest digest =
                    java.security.MessageDigest.getInstance("MD5");

            digest.update(movie_name.getBytes());

            byte[] messageDigest = digest.digest();

            StringBuilder md5res = new StringBuilder();

            // Adding 0x100 and dropping the first character forces two hex digits per byte. Byte
            // 0x0A becomes 0x10A, which is "10a", which becomes "0a".
            for (int i = 0; i < messageDigest.length; i++)
                md5res.append(
                        Integer.toString(
                                (messageDigest[i] & 0xFF) + 0x100, 16
                        ).substring(1)
                );

            md5res.append(".dv");

            return md5res.toString();

        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }
}
