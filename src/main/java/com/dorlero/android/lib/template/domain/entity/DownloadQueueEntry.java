/*
 * Represents one download job row, whose fields DownloadQueueEntryDao persists. Its files are
 * separate BinaryDownloadQueueEntry rows whose downloadQueueEntryId equals this id. getBinaries
 * loads them lazily through the session set by __setDaoSession, so it works only on entities the
 * DAO has loaded or inserted.
 */
package com.dorlero.android.lib.template.domain.entity;

import com.dorlero.android.lib.template.downloader.Downloadable;

import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.DaoException;

/**
 * One enqueued download: the entity it belongs to (by simple class name and entity id) and the
 * binary files it is made of.
 */
public class DownloadQueueEntry {

    private Long id;

    /**
     * Holds only the simple class name, without package, of the Downloadable that created the
     * entry.
     */
    private String entityType;

    private Long entityId;

    private String title;

    private Date enqueuedDate;

    private Date completeDate;

    private boolean hiddenOnUi;

    /**
     * Cached result of getBinaries; once set it is returned as is, so rows added later do not
     * appear in it.
     */
    private List<BinaryDownloadQueueEntry> binaries;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    public DownloadQueueEntry() {
    }

    /**
     * Takes the downloadable's entity id and title and stamps enqueuedDate with the current time.
     * id stays null until insert, hiddenOnUi stays false and completeDate stays null.
     */
    public DownloadQueueEntry(Downloadable downloadable) {
        this.entityType = downloadable.getClass().getSimpleName();
        this.entityId = downloadable.getEntityId();
        this.title = downloadable.getTitle();
        this.enqueuedDate = new Date();
    }

    /**
     * Takes the fields in column order; DownloadQueueEntryDao.readEntity builds rows with it.
     */
    public DownloadQueueEntry(Long id, String entityType, Long entityId, String title, Date enqueuedDate,
            Date completeDate, boolean hiddenOnUi) {
        this.id = id;
        this.entityType = entityType;
        this.entityId = entityId;
        this.title = title;
        this.enqueuedDate = enqueuedDate;
        this.completeDate = completeDate;
        this.hiddenOnUi = hiddenOnUi;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getEnqueuedDate() {
        return enqueuedDate;
    }

    public void setEnqueuedDate(Date enqueuedDate) {
        this.enqueuedDate = enqueuedDate;
    }

    public Date getCompleteDate() {
        return completeDate;
    }

    public void setCompleteDate(Date completeDate) {
        this.completeDate = completeDate;
    }

    public boolean getHiddenOnUi() {
        return hiddenOnUi;
    }

    public void setHiddenOnUi(boolean hiddenOnUi) {
        this.hiddenOnUi = hiddenOnUi;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<BinaryDownloadQueueEntry> getBinaries() {
        if (binaries == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            BinaryDownloadQueueEntryDao targetDao = daoSession.getBinaryDownloadQueueEntryDao();
            // An entity that has not been inserted passes a null id here.
            List<BinaryDownloadQueueEntry> binariesNew = targetDao._queryDownloadQueueEntry_Binaries(id);
            synchronized (this) {
                // Checked again under the lock, so when two threads load at once the first list
                // stored is kept and both return it.
                if (binaries == null) {
                    binaries = binariesNew;
                }
            }
        }
        return binaries;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }
}
