/*
 * Holds one downloadable file row and links it to its owning queue entry through
 * downloadQueueEntryId. BinaryDownloadQueueEntryDao fills and persists it, and when the DAO
 * attaches it, __setDaoSession hands it the session. getDownloadQueueEntry and delete() need that
 * session and throw DaoException without it. equals and hashCode use only sourceUrl and
 * destination, so a stored row and a new unsaved entry for the same file compare equal whatever
 * their ids.
 */
package com.dorlero.android.lib.template.domain.entity;

import java.io.File;
import java.util.Date;

import org.greenrobot.greendao.DaoException;

/**
 * One file of a DownloadQueueEntry: where it is fetched from and where it is stored. Two entries
 * are equal when their source and destination are.
 */
public class BinaryDownloadQueueEntry {

    private Long id;

    /**
     * Foreign key to DownloadQueueEntry's id; the owning entry's binaries list is queried by this
     * value.
     */
    private Long downloadQueueEntryId;

    private String sourceUrl;

    private String destination;

    private long length;

    private boolean cryptorRequired;

    private String md5;

    private boolean md5Checked;

    /**
     * The DAO stores both dates as epoch milliseconds from getTime(), and a null date stays SQL
     * NULL.
     */
    private Date enqueuedDate;

    private Date completeDate;

    /**
     * Cached target of the to-one relation, valid only while downloadQueueEntry__resolvedKey
     * equals downloadQueueEntryId.
     */
    private DownloadQueueEntry downloadQueueEntry;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient BinaryDownloadQueueEntryDao myDao;

    private transient Long downloadQueueEntry__resolvedKey;

    public BinaryDownloadQueueEntry() {
    }

    /**
     * Leaves id null so an insert takes the SQLite row id. Length, the flags and the dates stay at
     * 0, false and null.
     */
    public BinaryDownloadQueueEntry(String sourceUrl, String destination) {
        this.sourceUrl = sourceUrl;
        this.destination = destination;
    }

    /**
     * Takes the fields in table column order; readEntity uses it to build an entity from a cursor
     * row.
     */
    public BinaryDownloadQueueEntry(Long id, Long downloadQueueEntryId, String sourceUrl, String destination,
            long length, boolean cryptorRequired, String md5, boolean md5Checked, Date enqueuedDate,
            Date completeDate) {
        this.id = id;
        this.downloadQueueEntryId = downloadQueueEntryId;
        this.sourceUrl = sourceUrl;
        this.destination = destination;
        this.length = length;
        this.cryptorRequired = cryptorRequired;
        this.md5 = md5;
        this.md5Checked = md5Checked;
        this.enqueuedDate = enqueuedDate;
        this.completeDate = completeDate;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDownloadQueueEntryId() {
        return downloadQueueEntryId;
    }

    public void setDownloadQueueEntryId(Long downloadQueueEntryId) {
        this.downloadQueueEntryId = downloadQueueEntryId;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public boolean isCryptorRequired() {
        return cryptorRequired;
    }

    public void setCryptorRequired(boolean cryptorRequired) {
        this.cryptorRequired = cryptorRequired;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public boolean isMd5Checked() {
        return md5Checked;
    }

    public void setMd5Checked(boolean md5Checked) {
        this.md5Checked = md5Checked;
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

    /**
     * Deletes the stored file; the row is left as it is.
     */
    public boolean deleteLocalFile() {
        // Throws NullPointerException when destination is null, and returns false when the file is
        // missing or cannot be removed.
        return new File(destination).delete();
    }

    /** To-one relationship, resolved on first access. */
    public DownloadQueueEntry getDownloadQueueEntry() {
        Long __key = this.downloadQueueEntryId;
        // Reloads whenever the foreign key has changed since the last load. With both keys null
        // the condition holds, so each call queries again.
        if (downloadQueueEntry__resolvedKey == null || !downloadQueueEntry__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DownloadQueueEntryDao targetDao = daoSession.getDownloadQueueEntryDao();
            DownloadQueueEntry downloadQueueEntryNew = targetDao.load(__key);
            // Entity and key are set together under the lock, so another thread never sees a new
            // entity paired with an old key.
            synchronized (this) {
                downloadQueueEntry = downloadQueueEntryNew;
                downloadQueueEntry__resolvedKey = __key;
            }
        }
        return downloadQueueEntry;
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

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity, after which delete() and the relation getter throw.
        myDao = daoSession != null ? daoSession.getBinaryDownloadQueueEntryDao() : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BinaryDownloadQueueEntry)) return false;
        final BinaryDownloadQueueEntry other = (BinaryDownloadQueueEntry) o;
        // Example: two entries with sourceUrl null and the same destination are equal; id, dates
        // and flags are ignored.
        return (sourceUrl == null ? other.sourceUrl == null : sourceUrl.equals(other.sourceUrl))
                && (destination == null ? other.destination == null : destination.equals(other.destination));
    }

    @Override
    public int hashCode() {
        int result = sourceUrl == null ? 0 : sourceUrl.hashCode();
        // Uses the same fields as equals, so equal entries share a hash code and work as HashSet
        // and HashMap keys.
        result = 31 * result + (destination == null ? 0 : destination.hashCode());
        return result;
    }
}
