/*
 * Maps LectureContainersWithLectures to its table for greenDAO's AbstractDao. createTable and
 * dropTable manage the table. The two bindValues methods write an entity into statement slots 1 to
 * 3, and readKey and readEntity read the columns back from a cursor offset. The column order in
 * Properties, the CREATE statement, the bind indexes and the cursor offsets must all agree. After
 * an insert, updateKeyAfterInsert copies the new row id into the entity.
 */
package com.dorlero.android.lib.template.ingang.domain.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "LECTURE_CONTAINERS_WITH_LECTURES".
*/
public class LectureContainersWithLecturesDao extends AbstractDao<LectureContainersWithLectures, Long> {

    public static final String TABLENAME = "LECTURE_CONTAINERS_WITH_LECTURES";

    /**
     * Properties of entity LectureContainersWithLectures.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 2 are the bind slots minus one and the cursor offsets from the entity's
         * first column; the true flag makes _id the key column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property LectureContainerId = new Property(1, long.class, "lectureContainerId", false, "LECTURE_CONTAINER_ID");
        public final static Property LectureId = new Property(2, long.class, "lectureId", false, "LECTURE_ID");
    }


    public LectureContainersWithLecturesDao(DaoConfig config) {
        super(config);
    }
    
    public LectureContainersWithLecturesDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
        // against an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"LECTURE_CONTAINERS_WITH_LECTURES\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"LECTURE_CONTAINER_ID\" INTEGER NOT NULL ," + // 1: lectureContainerId
                "\"LECTURE_ID\" INTEGER NOT NULL );"); // 2: lectureId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LECTURE_CONTAINERS_WITH_LECTURES\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, LectureContainersWithLectures entity) {
        // Clearing first means a null id leaves slot 1 unbound and reaches the database as NULL,
        // not as a value bound earlier on this statement; AUTOINCREMENT then assigns the id.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getLectureContainerId());
        stmt.bindLong(3, entity.getLectureId());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, LectureContainersWithLectures entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getLectureContainerId());
        stmt.bindLong(3, entity.getLectureId());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor row; with offset 3 the
        // key comes from column 3 and the two ids from columns 4 and 5.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public LectureContainersWithLectures readEntity(Cursor cursor, int offset) {
        LectureContainersWithLectures entity = new LectureContainersWithLectures( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // lectureContainerId
            cursor.getLong(offset + 2) // lectureId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, LectureContainersWithLectures entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLectureContainerId(cursor.getLong(offset + 1));
        entity.setLectureId(cursor.getLong(offset + 2));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(LectureContainersWithLectures entity, long rowId) {
        // rowId is the SQLite row id of the new row, which equals _id for an INTEGER PRIMARY KEY
        // column, so the entity now holds its stored key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(LectureContainersWithLectures entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(LectureContainersWithLectures entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets the DAO update existing rows of this entity, not only insert them.
        return true;
    }
    
}
