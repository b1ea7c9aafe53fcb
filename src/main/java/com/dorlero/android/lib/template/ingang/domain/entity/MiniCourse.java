/*
 * Holds one mini course as a greenDAO entity and supplies what Course asks of it: an id, a product
 * id, a title, a download folder and a list of images to fetch. When the DAO attaches the entity,
 * it passes its session through __setDaoSession. getLectureContainers, delete, refresh and update
 * all need that session and throw DaoException without it. makeBinaryDownloadListRx and
 * getCoverImageUri use the same path, image/cover under getDirectory, so a cover queued for
 * download by the first is found locally by the second.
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
public class MiniCourse extends Course {
    /**
     * Primary key, stored in the _id column; it also builds the product id, the typed key and the
     * folder name.
     */
    protected long no;
    protected String lecture;
    protected String purpose;
    private String teacher;
    private String teacherId;
    private String coverImageUrl;

    private List<LectureContainer> lectureContainers;

    private CoursePayment coursePayment;

    /**
     * Transient so it stays out of Java serialization; only __setDaoSession sets it.
     */
    private transient DaoSession daoSession;

    private transient MiniCourseDao myDao;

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
        // Creates the image subfolder before any entry targets image/cover inside it.
        Downloader.makeSubDirectory(getDirectory(context), "image");

        List<BinaryDownloadQueueEntry> binaryDownloadQueueEntries = new ArrayList<>();

        // A null or empty cover URL leaves the list empty, so the Single emits an empty list
        // rather than an error.
        if (getCoverImageUrl() != null && !getCoverImageUrl().isEmpty()) {
            String targetLocation = new File(getDirectory(context), "image/cover").getPath();
            // The remote address is the domain string resource followed by the stored relative
            // URL.
            binaryDownloadQueueEntries.add(new BinaryDownloadQueueEntry(context.getString(R.string.domain) + getCoverImageUrl(), targetLocation));
        }

        return Single.just(binaryDownloadQueueEntries);
    }

    @Override
    public File getDirectory(Context context) {
        // For no = 42 this is the app's download folder plus mc42; the mc prefix keeps mini course
        // folders apart from regular course folders, which use rc.
        File root = new File(Environment.getDataDirectory(), "/data/" + context.getPackageName() + "/download");
        return new File(root, "mc" + no);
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
        // A local copy is preferred, so a downloaded cover is shown from disk; otherwise the
        // remote URL is used.
        if (imgFile.exists()) {
            return Uri.fromFile(imgFile);
        } else {
            return Uri.parse(context.getString(R.string.domain) + getCoverImageUrl());
        }

    }

    @Override
    public String getTypedPk() {
        // Uses the same prefix as the folder name, so a mini and a regular course with the same
        // number still get different keys, such as mc7 and rc7.
        return "mc" + getNo();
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
            // The query runs outside the lock, and the second null check inside it means that if
            // two threads race, the first list stored is the one kept.
            List<LectureContainer> lectureContainersNew = targetDao._queryMiniCourse_LectureContainers(no);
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

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Clearing the session also clears myDao, which detaches the entity for both lazy loading
        // and the active operations.
        myDao = daoSession != null ? daoSession.getMiniCourseDao() : null;
    }
}
