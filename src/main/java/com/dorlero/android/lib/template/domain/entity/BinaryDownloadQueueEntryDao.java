/*
 * Maps BinaryDownloadQueueEntry to the BINARY_DOWNLOAD_QUEUE_ENTRY table for greenDAO's
 * AbstractDao. The Properties ordinals fix the column order that createTable, both bindValues
 * overloads and both readEntity methods must share: ordinal n is bind index n+1 and cursor column
 * offset+n. Entities that are read or inserted are attached to the session so their relation
 * getters work. _queryDownloadQueueEntry_Binaries serves the binaries list of DownloadQueueEntry
 * from a query built once and reused on each thread.
 */
package com.dorlero.android.lib.template.domain.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * DAO for table "BINARY_DOWNLOAD_QUEUE_ENTRY".
*/
public class BinaryDownloadQueueEntryDao extends AbstractDao<BinaryDownloadQueueEntry, Long> {

    public static final String TABLENAME = "BINARY_DOWNLOAD_QUEUE_ENTRY";

    /**
     * Properties of entity BinaryDownloadQueueEntry.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Id maps to "_id", which createTable declares INTEGER PRIMARY KEY AUTOINCREMENT, so
         * SQLite assigns it on insert when it is left unbound.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DownloadQueueEntryId = new Property(1, Long.class, "downloadQueueEntryId", false, "DOWNLOAD_QUEUE_ENTRY_ID");
        public final static Property SourceUrl = new Property(2, String.class, "sourceUrl", false, "SOURCE_URL");
        public final static Property Destination = new Property(3, String.class, "destination", false, "DESTINATION");
        /**
         * The primitive fields here (length and the two flags) become NOT NULL columns and are
         * never read back as null.
         */
        public final static Property Length = new Property(4, long.class, "length", false, "LENGTH");
        public final static Property CryptorRequired = new Property(5, boolean.class, "cryptorRequired", false, "CRYPTOR_REQUIRED");
        public final static Property Md5 = new Property(6, String.class, "md5", false, "MD5");
        public final static Property Md5Checked = new Property(7, boolean.class, "md5Checked", false, "MD5_CHECKED");
        public final static Property EnqueuedDate = new Property(8, java.util.Date.class, "enqueuedDate", false, "ENQUEUED_DATE");
        public final static Property CompleteDate = new Property(9, java.util.Date.class, "completeDate", false, "COMPLETE_DATE");
    }

    /**
     * Set only by the two-argument constructor. With the one-argument constructor it stays null,
     * and attached entities receive a null session.
     */
    private DaoSession daoSession;

    /**
     * Built lazily on first use and then kept for the DAO's lifetime.
     */
    private Query<BinaryDownloadQueueEntry> downloadQueueEntry_BinariesQuery;

    public BinaryDownloadQueueEntryDao(DaoConfig config) {
        super(config);
    }
    
    public BinaryDownloadQueueEntryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing on an existing table, so it never adds
        // missing columns to it.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"BINARY_DOWNLOAD_QUEUE_ENTRY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"DOWNLOAD_QUEUE_ENTRY_ID\" INTEGER," + // 1: downloadQueueEntryId
                "\"SOURCE_URL\" TEXT," + // 2: sourceUrl
                "\"DESTINATION\" TEXT," + // 3: destination
                "\"LENGTH\" INTEGER NOT NULL ," + // 4: length
                "\"CRYPTOR_REQUIRED\" INTEGER NOT NULL ," + // 5: cryptorRequired
                "\"MD5\" TEXT," + // 6: md5
                "\"MD5_CHECKED\" INTEGER NOT NULL ," + // 7: md5Checked
                "\"ENQUEUED_DATE\" INTEGER," + // 8: enqueuedDate
                "\"COMPLETE_DATE\" INTEGER);"); // 9: completeDate
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BINARY_DOWNLOAD_QUEUE_ENTRY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, BinaryDownloadQueueEntry entity) {
        // Statements are reused, so they are cleared first; every field skipped below is then
        // bound as SQL NULL instead of keeping the previous row's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // An unbound id lets SQLite choose the key, while a set id targets that exact row.
            stmt.bindLong(1, id);
        }
 
        Long downloadQueueEntryId = entity.getDownloadQueueEntryId();
        if (downloadQueueEntryId != null) {
            stmt.bindLong(2, downloadQueueEntryId);
        }
 
        String sourceUrl = entity.getSourceUrl();
        if (sourceUrl != null) {
            stmt.bindString(3, sourceUrl);
        }
 
        String destination = entity.getDestination();
        if (destination != null) {
            stmt.bindString(4, destination);
        }
        stmt.bindLong(5, entity.getLength());
        // Booleans are stored as 1 or 0 and read back as getShort() != 0.
        stmt.bindLong(6, entity.isCryptorRequired() ? 1L: 0L);
 
        String md5 = entity.getMd5();
        if (md5 != null) {
            stmt.bindString(7, md5);
        }
        stmt.bindLong(8, entity.isMd5Checked() ? 1L: 0L);
 
        java.util.Date enqueuedDate = entity.getEnqueuedDate();
        if (enqueuedDate != null) {
            // Dates go in as milliseconds since the epoch; for example, a Date of 1000 ms stores
            // 1000.
            stmt.bindLong(9, enqueuedDate.getTime());
        }
 
        java.util.Date completeDate = entity.getCompleteDate();
        if (completeDate != null) {
            stmt.bindLong(10, completeDate.getTime());
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, BinaryDownloadQueueEntry entity) {
        // Makes the same bindings as the DatabaseStatement overload, for a raw SQLiteStatement;
        // both must change together with the column list.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long downloadQueueEntryId = entity.getDownloadQueueEntryId();
        if (downloadQueueEntryId != null) {
            stmt.bindLong(2, downloadQueueEntryId);
        }
 
        String sourceUrl = entity.getSourceUrl();
        if (sourceUrl != null) {
            stmt.bindString(3, sourceUrl);
        }
 
        String destination = entity.getDestination();
        if (destination != null) {
            stmt.bindString(4, destination);
        }
        stmt.bindLong(5, entity.getLength());
        stmt.bindLong(6, entity.isCryptorRequired() ? 1L: 0L);
 
        String md5 = entity.getMd5();
        if (md5 != null) {
            stmt.bindString(7, md5);
        }
        stmt.bindLong(8, entity.isMd5Checked() ? 1L: 0L);
 
        java.util.Date enqueuedDate = entity.getEnqueuedDate();
        if (enqueuedDate != null) {
            stmt.bindLong(9, enqueuedDate.getTime());
        }
 
        java.util.Date completeDate = entity.getCompleteDate();
        if (completeDate != null) {
            stmt.bindLong(10, completeDate.getTime());
        }
    }

    @Override
    protected final void attachEntity(BinaryDownloadQueueEntry entity) {
        // Attaching lets the entity resolve its DownloadQueueEntry and delete itself through this
        // session.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key from the first column of this entity's block, at offset, so a joined query
        // can place it after other columns.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public BinaryDownloadQueueEntry readEntity(Cursor cursor, int offset) {
        // Argument order follows the columns: offset+4 is length, offset+5 and offset+7 are the
        // flags, and offset+8 and offset+9 are the dates.
        BinaryDownloadQueueEntry entity = new BinaryDownloadQueueEntry( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // downloadQueueEntryId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // sourceUrl
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // destination
            cursor.getLong(offset + 4), // length
            cursor.getShort(offset + 5) != 0, // cryptorRequired
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // md5
            cursor.getShort(offset + 7) != 0, // md5Checked
            cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)), // enqueuedDate
            cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)) // completeDate
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, BinaryDownloadQueueEntry entity, int offset) {
        // Overwrites every field of an existing instance with the same column mapping as the
        // constructor path. It leaves the cached relation alone; getDownloadQueueEntry reloads
        // that itself when the foreign key has changed.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDownloadQueueEntryId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setSourceUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDestination(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLength(cursor.getLong(offset + 4));
        entity.setCryptorRequired(cursor.getShort(offset + 5) != 0);
        entity.setMd5(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setMd5Checked(cursor.getShort(offset + 7) != 0);
        entity.setEnqueuedDate(cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)));
        entity.setCompleteDate(cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(BinaryDownloadQueueEntry entity, long rowId) {
        // The SQLite row id is the _id value, because an INTEGER PRIMARY KEY column aliases the
        // rowid. Writing it back lets the entity be updated or deleted later.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(BinaryDownloadQueueEntry entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(BinaryDownloadQueueEntry entity) {
        // A null id marks an entity that has not been inserted yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True because the entity has setters, so greenDAO may write the new key and refreshed
        // values into it.
        return true;
    }
    
    /** Internal query to resolve the "binaries" to-many relationship of DownloadQueueEntry. */
    public List<BinaryDownloadQueueEntry> _queryDownloadQueueEntry_Binaries(Long downloadQueueEntryId) {
        // Locking the DAO stops two threads from building the shared query at once, so only one
        // instance is ever stored.
        synchronized (this) {
            if (downloadQueueEntry_BinariesQuery == null) {
                QueryBuilder<BinaryDownloadQueueEntry> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.DownloadQueueEntryId.eq(null));
                queryBuilder.orderRaw("T.'_id' ASC");
                downloadQueueEntry_BinariesQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy, so setting parameter 0 does not disturb
        // the query on another thread.
        Query<BinaryDownloadQueueEntry> query = downloadQueueEntry_BinariesQuery.forCurrentThread();
        query.setParameter(0, downloadQueueEntryId);
        // Rows come back sorted by _id ascending. For example, a DownloadQueueEntry with id 7 gets
        // every row whose DOWNLOAD_QUEUE_ENTRY_ID is 7, lowest _id first.
        return query.list();
    }

}
