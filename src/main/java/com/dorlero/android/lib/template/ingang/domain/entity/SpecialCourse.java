/*
 * Course variant for special courses, persisted by SpecialCourseDao in the SPECIAL_COURSE table
 * and kept on disk under a directory named "sc" plus its number. Lombok's @Data supplies the plain
 * accessors, while the overrides derive ids, title and file locations from no, lecture and
 * coverImageUrl. Lecture containers are loaded lazily through the DaoSession, and delete, refresh
 * and update work only after __setDaoSession has supplied a session, which
 * SpecialCourseDao.attachEntity does.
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
public class SpecialCourse extends Course {
    protected long no;
    protected String lecture;
    protected String purpose;
    private String teacher;
    private String coverImageUrl;

    /**
     * Cached to-many relation; null means it has not been loaded yet or was reset.
     */
    private List<LectureContainer> lectureContainers;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient SpecialCourseDao myDao;




    @Override
    public Long getEntityId() {
        return no;
    }

    @Override
    public String getProductId() {
        // String form of the number, so no = 42 gives "42".
        return getNo() + "";
    }

    @Override
    public long getNo() {
        return no;
    }

    @Override
    public String getTeacherId() {
        // Returns null because SpecialCourse has no teacher id field or column.
        return null;
    }

    @Override
    public Single<List<BinaryDownloadQueueEntry>> makeBinaryDownloadListRx(Context context) {
        // The image subdirectory is made before the queue is built so the "image/cover" target has
        // a parent folder once downloading starts.
        Downloader.makeSubDirectory(getDirectory(context), "image");
        List<BinaryDownloadQueueEntry> downloadQueue = new ArrayList<>();

        // A null or empty cover URL adds nothing, leaving the queue empty.
        if(getCoverImageUrl() != null && !getCoverImageUrl().isEmpty()) {
            String path = new File(getDirectory(context), "image/cover").getPath();
            // The stored cover URL is relative; the domain string resource is prefixed to form the
            // full address.
            String url = context.getString(R.string.domain) + getCoverImageUrl();
            downloadQueue.add(new BinaryDownloadQueueEntry(url, path));
        }
        // Single.just means the list is built when this method runs, not when the Single is
        // subscribed.
        return Single.just(downloadQueue);
    }

    @Override
    public Uri getCoverImageUri(Context context) {
        // Prefers the copy written to the path used by the download queue above; otherwise falls
        // back to the remote address.
        File localFile = new File(getDirectory(context), "image/cover");
        if(localFile.exists()) {
            return Uri.fromFile(localFile);
        }
        else {
            return Uri.parse(context.getString(R.string.domain) + getCoverImageUrl());
        }
    }

    @Override
    public File getDirectory(Context context) {
        // Environment.getDataDirectory() is normally /data, so for no = 42 this resolves to
        // /data/data/<package>/download/sc42.
        File download = new File(Environment.getDataDirectory(), "/data/" + context.getPackageName() + "/download");
        String dirName = "sc" + no;
        return new File(download, dirName);
    }

    @Override
    public String getTypedPk() {
        // Uses the same "sc" prefix as getDirectory; no = 7 gives "sc7".
        return "sc" + getNo();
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
    public CoursePayment getTransientCoursePayment() {
        return null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    @Override
    public List<LectureContainer> getLectureContainers() {
        // Checked twice: the query runs outside the lock, so two threads may both query, but only
        // the first result is stored and every caller gets that one list.
        if (lectureContainers == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            LectureContainerDao targetDao = daoSession.getLectureContainerDao();
            List<LectureContainer> lectureContainersNew = targetDao._querySpecialCourse_LectureContainers(no);
            synchronized (this) {
                if (lectureContainers == null) {
                    lectureContainers = lectureContainersNew;
                }
            }
        }
        return lectureContainers;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetLectureContainers() {
        // Synchronized on the same monitor as the assignment in getLectureContainers, so a reset
        // cannot interleave with it.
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
        // A null session also clears myDao, after which delete, refresh and update throw
        // DaoException.
        myDao = daoSession != null ? daoSession.getSpecialCourseDao() : null;
    }
}
