/*
 * Maps DownloadQueueEntry to the DOWNLOAD_QUEUE_ENTRY table for greenDAO's AbstractDao. The
 * ordinals in Properties set the one column order used by createTable, both bindValues overloads
 * and both readEntity methods: ordinal n is bind index n+1 and cursor column offset+n. Attached
 * entities get this DAO's session so their binaries relation can be queried.
 */
package com.dorlero.android.lib.template.domain.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DOWNLOAD_QUEUE_ENTRY".
*/
public class DownloadQueueEntryDao extends AbstractDao<DownloadQueueEntry, Long> {

    public static final String TABLENAME = "DOWNLOAD_QUEUE_ENTRY";

    /**
     * Properties of entity DownloadQueueEntry.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * "_id" is INTEGER PRIMARY KEY AUTOINCREMENT, so an unbound id lets SQLite pick the next
         * key on insert.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property EntityType = new Property(1, String.class, "entityType", false, "ENTITY_TYPE");
        public final static Property EntityId = new Property(2, Long.class, "entityId", false, "ENTITY_ID");
        public final static Property Title = new Property(3, String.class, "title", false, "TITLE");
        public final static Property EnqueuedDate = new Property(4, java.util.Date.class, "enqueuedDate", false, "ENQUEUED_DATE");
        public final static Property CompleteDate = new Property(5, java.util.Date.class, "completeDate", false, "COMPLETE_DATE");
        /**
         * The only primitive field, so HIDDEN_ON_UI is the only NOT NULL data column and is bound
         * even when false.
         */
        public final static Property HiddenOnUi = new Property(6, boolean.class, "hiddenOnUi", false, "HIDDEN_ON_UI");
    }

    /**
     * Null when the one-argument constructor is used; entities attached then cannot load their
     * binaries.
     */
    private DaoSession daoSession;


    public DownloadQueueEntryDao(DaoConfig config) {
        super(config);
    }
    
    public DownloadQueueEntryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS makes repeated calls harmless on an existing table but leaves its columns
        // unchanged.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DOWNLOAD_QUEUE_ENTRY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ENTITY_TYPE\" TEXT," + // 1: entityType
                "\"ENTITY_ID\" INTEGER," + // 2: entityId
                "\"TITLE\" TEXT," + // 3: title
                "\"ENQUEUED_DATE\" INTEGER," + // 4: enqueuedDate
                "\"COMPLETE_DATE\" INTEGER," + // 5: completeDate
                "\"HIDDEN_ON_UI\" INTEGER NOT NULL );"); // 6: hiddenOnUi
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DOWNLOAD_QUEUE_ENTRY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DownloadQueueEntry entity) {
        // Reused statements keep old bindings, so they are cleared first; any null field skipped
        // below is then bound as SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String entityType = entity.getEntityType();
        if (entityType != null) {
            stmt.bindString(2, entityType);
        }
 
        Long entityId = entity.getEntityId();
        if (entityId != null) {
            stmt.bindLong(3, entityId);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(4, title);
        }
 
        java.util.Date enqueuedDate = entity.getEnqueuedDate();
        if (enqueuedDate != null) {
            // Dates are stored as epoch milliseconds; for example, new Date(0) stores 0 and reads
            // back as the same instant.
            stmt.bindLong(5, enqueuedDate.getTime());
        }
 
        java.util.Date completeDate = entity.getCompleteDate();
        if (completeDate != null) {
            stmt.bindLong(6, completeDate.getTime());
        }
        // Stored as 1 or 0 and read back as getShort() != 0.
        stmt.bindLong(7, entity.getHiddenOnUi() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DownloadQueueEntry entity) {
        // Mirrors the DatabaseStatement overload for a raw SQLiteStatement; the two must stay
        // identical.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String entityType = entity.getEntityType();
        if (entityType != null) {
            stmt.bindString(2, entityType);
        }
 
        Long entityId = entity.getEntityId();
        if (entityId != null) {
            stmt.bindLong(3, entityId);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(4, title);
        }
 
        java.util.Date enqueuedDate = entity.getEnqueuedDate();
        if (enqueuedDate != null) {
            stmt.bindLong(5, enqueuedDate.getTime());
        }
 
        java.util.Date completeDate = entity.getCompleteDate();
        if (completeDate != null) {
            stmt.bindLong(6, completeDate.getTime());
        }
        stmt.bindLong(7, entity.getHiddenOnUi() ? 1L: 0L);
    }

    @Override
    protected final void attachEntity(DownloadQueueEntry entity) {
        super.attachEntity(entity);
        // Gives the entity the session that getBinaries needs.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the block, at offset; a NULL there yields null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public DownloadQueueEntry readEntity(Cursor cursor, int offset) {
        // Argument order equals the column order; offset+6 holds hiddenOnUi.
        DownloadQueueEntry entity = new DownloadQueueEntry( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // entityType
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // entityId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // title
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // enqueuedDate
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // completeDate
            cursor.getShort(offset + 6) != 0 // hiddenOnUi
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DownloadQueueEntry entity, int offset) {
        // Overwrites every field of an existing instance from the row, using the same mapping as
        // the constructor path; the cached binaries list is not touched.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEntityType(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setEntityId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setTitle(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setEnqueuedDate(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setCompleteDate(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setHiddenOnUi(cursor.getShort(offset + 6) != 0);
     }
    
    @Override
    protected final Long updateKeyAfterInsert(DownloadQueueEntry entity, long rowId) {
        // The new SQLite row id is the _id, because an INTEGER PRIMARY KEY column aliases the
        // rowid. Writing it back lets later updates and deletes find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(DownloadQueueEntry entity) {
        // Returns null for a null entity instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DownloadQueueEntry entity) {
        // A null id means the entity has never been inserted.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True since the entity has setters, so greenDAO may write keys and refreshed values into
        // it.
        return true;
    }
    
}
