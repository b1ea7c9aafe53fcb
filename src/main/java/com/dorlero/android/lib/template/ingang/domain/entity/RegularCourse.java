/*
 * Holds one regular course as a greenDAO entity, with the same behaviour as a mini course plus a
 * teacher image. Downloads go to a folder named rc followed by the course number.
 * makeBinaryDownloadListRx queues the cover and teacher images into that folder's image subfolder.
 * getCoverImageUri and getTeacherImageUri prefer those local files and fall back to remote URLs.
 * Lecture containers load lazily through the session set by __setDaoSession, and delete, refresh
 * and update need the same session.
 */
package com.dorlero.android.lib.template.ingang.domain.entity;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.dorlero.android.lib.template.domain.entity.BinaryDownloadQueueEntry;
import com.dorlero.android.lib.template.downloader.Downloader;
import com.dorlero.android.lib.template.ingang.R;

import io.reactivex.Single;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.greenrobot.greendao.DaoException;

@Data
public class RegularCourse extends Course {
    private static final String TAG = "RegularCourse";

    private long no;
    private String lecture;
    private String purpose;
    private String teacher;
    private String teacherId;
    private String coverImageUrl;
    /**
     * Relative URL of the teacher picture, joined to the domain resource in the same way as the
     * cover URL.
     */
    private String teacherImageUrl;

    private List<LectureContainer> lectureContainers;

    private CoursePayment coursePayment;

    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient RegularCourseDao myDao;

    public RegularCourse() {
        super();
    }

    @Override
    public Long getEntityId() {
        return no;
    }

    @Override
    public String getProductId() {
        return no + "";
    }

    @Override
    public Single<List<BinaryDownloadQueueEntry>> makeBinaryDownloadListRx(Context context) {
        // The image subfolder must exist before either target path inside it is used.
        Downloader.makeSubDirectory(getDirectory(context), "image");

        List<BinaryDownloadQueueEntry> binaryDownloadQueueEntries = new ArrayList<>();

        // Each image is queued on its own: with both URLs set the list has two entries, and with
        // neither it is empty.
        if (getCoverImageUrl() != null && !getCoverImageUrl().isEmpty()) {
            String targetLocation = new File(getDirectory(context), "image/cover").getPath();
            binaryDownloadQueueEntries.add(new BinaryDownloadQueueEntry(context.getString(R.string.domain) + getCoverImageUrl(), targetLocation));
        }

        if (getTeacherImageUrl() != null && !getTeacherImageUrl().isEmpty()) {
            String targetLocation = new File(getDirectory(context), "image/teacherImage").getPath();
            // Stored as image/teacherImage, the same path getTeacherImageUri checks first.
            binaryDownloadQueueEntries.add(new BinaryDownloadQueueEntry(context.getString(R.string.domain) + getTeacherImageUrl(), targetLocation));
        }

        return Single.just(binaryDownloadQueueEntries);
    }

    @Override
    public File getDirectory(Context context) {
        File root = new File(Environment.getDataDirectory(), "/data/" + context.getPackageName() + "/download");
        // For no = 7 this is the download folder plus rc7, next to any mini course folders named
        // with mc.
        return new File(root, "rc" + no);
    }

    @Override
    public String getTitle() {
        return getLecture();
    }

    @Override
    public void setTitle(String title) {
        setLecture(title);
    }

    @Override
    public Uri getCoverImageUri(Context context) {
        File imgFile = new File(getDirectory(context), "image/cover");
        if (imgFile.exists()) {
            return Uri.fromFile(imgFile);
        } else {
            // With no local file, the domain resource is joined to the stored cover URL.
            return Uri.parse(context.getString(R.string.domain) + getCoverImageUrl());
        }
    }

    /**
     * Falls back in three steps: the local teacher file, then the remote teacher URL, then the
     * cover image URI, which itself prefers its local file.
     */
    public Uri getTeacherImageUri(Context context) {
        File imgFile = new File(getDirectory(context), "image/teacherImage");
        if (imgFile.exists()) {
            return Uri.fromFile(imgFile);
        } else {
            // Checked here, unlike the cover, so a course without a teacher picture shows its
            // cover instead.
            if (getTeacherImageUrl() != null && !getTeacherImageUrl().isEmpty()) {
                return Uri.parse(context.getString(R.string.domain) + getTeacherImageUrl());
            } else {
                return getCoverImageUri(context);
            }
        }
    }

    @Override
    public String getTypedPk() {
        // Uses the rc prefix so keys cannot clash with mini course keys, which use mc, for the
        // same number.
        return "rc" + getNo();
    }

    @Override
    public CoursePayment getTransientCoursePayment() {
        return getCoursePayment();
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<LectureContainer> getLectureContainers() {
        if (lectureContainers == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            LectureContainerDao targetDao = daoSession.getLectureContainerDao();
            // The query runs outside the lock; the repeated null check keeps whichever list was
            // stored first when two threads race.
            List<LectureContainer> lectureContainersNew = targetDao._queryRegularCourse_LectureContainers(no);
            synchronized (this) {
                if (lectureContainers == null) {
                    lectureContainers = lectureContainersNew;
                }
            }
        }
        return lectureContainers;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetLectureContainers() {
        // Synchronized like the assignment in getLectureContainers, so a reset cannot interleave
        // with storing a newly queried list.
        lectureContainers = null;
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, after which every active operation throws
        // DaoException.
        myDao = daoSession != null ? daoSession.getRegularCourseDao() : null;
    }
}
