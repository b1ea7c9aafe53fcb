/*
 * Maps rows of LECTURE_LAST_POSITION, each holding a position, a duration and a LECTURE_NO value
 * that refers to LECTURE's "_id". The basic read and write mapping follows the same column-order
 * rules as LectureDao. The deep methods build one cached SELECT that LEFT JOINs LECTURE, read both
 * entities from each joined row (this table's columns first, the lecture's after them), and set
 * the lecture on the result. The deep paths and attachEntity use the daoSession field, which only
 * the two-argument constructor sets.
 */
package com.dorlero.android.lib.template.ingang.domain.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.internal.SqlUtils;

/**
 * DAO for table "LECTURE_LAST_POSITION".
*/
public class LectureLastPositionDao extends AbstractDao<LectureLastPosition, Long> {

    public static final String TABLENAME = "LECTURE_LAST_POSITION";

    /**
     * Properties of entity LectureLastPosition.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The key field is "no", stored in "_id"; LectureNo is a separate, non-key column pointing
         * at a lecture.
         */
        public final static Property No = new Property(0, Long.class, "no", true, "_id");
        public final static Property Position = new Property(1, long.class, "position", false, "POSITION");
        public final static Property Duration = new Property(2, long.class, "duration", false, "DURATION");
        public final static Property LectureNo = new Property(3, long.class, "lectureNo", false, "LECTURE_NO");
    }

    /**
     * Set only by the two-argument constructor and read by attachEntity, getSelectDeep and
     * loadCurrentDeep.
     */
    private DaoSession daoSession;

    /**
     * Deep SELECT text, built on first use and reused afterwards.
     */
    private String selectDeep;

    public LectureLastPositionDao(DaoConfig config) {
        super(config);
    }
    
    public LectureLastPositionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"LECTURE_LAST_POSITION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: no
                "\"POSITION\" INTEGER NOT NULL ," + // 1: position
                "\"DURATION\" INTEGER NOT NULL ," + // 2: duration
                "\"LECTURE_NO\" INTEGER NOT NULL );"); // 3: lectureNo
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LECTURE_LAST_POSITION\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, LectureLastPosition entity) {
        stmt.clearBindings();
 
        Long no = entity.getNo();
        if (no != null) {
            stmt.bindLong(1, no);
        }
        // The other three fields are primitive longs in NOT NULL columns, so they are always
        // bound.
        stmt.bindLong(2, entity.getPosition());
        stmt.bindLong(3, entity.getDuration());
        stmt.bindLong(4, entity.getLectureNo());
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, LectureLastPosition entity) {
        // Mirrors the DatabaseStatement overload; both must stay in step.
        stmt.clearBindings();
 
        Long no = entity.getNo();
        if (no != null) {
            stmt.bindLong(1, no);
        }
        stmt.bindLong(2, entity.getPosition());
        stmt.bindLong(3, entity.getDuration());
        stmt.bindLong(4, entity.getLectureNo());
    }

    @Override
    protected final void attachEntity(LectureLastPosition entity) {
        // Runs the superclass's attach step first, then gives the entity this DAO's session.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public LectureLastPosition readEntity(Cursor cursor, int offset) {
        // Builds the entity through its all-fields constructor, passing the arguments in column
        // order.
        LectureLastPosition entity = new LectureLastPosition( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // no
            cursor.getLong(offset + 1), // position
            cursor.getLong(offset + 2), // duration
            cursor.getLong(offset + 3) // lectureNo
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, LectureLastPosition entity, int offset) {
        entity.setNo(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPosition(cursor.getLong(offset + 1));
        entity.setDuration(cursor.getLong(offset + 2));
        entity.setLectureNo(cursor.getLong(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(LectureLastPosition entity, long rowId) {
        // Copies the row id the database assigned into the key field no.
        entity.setNo(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(LectureLastPosition entity) {
        if(entity != null) {
            return entity.getNo();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(LectureLastPosition entity) {
        // Needs a non-null entity; returns false before the first insert.
        return entity.getNo() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    protected String getSelectDeep() {
        if (selectDeep == null) {
            // The result looks like SELECT T.cols, T0.cols FROM LECTURE_LAST_POSITION T LEFT JOIN
            // LECTURE T0 ON T."LECTURE_NO"=T0."_id". This table's columns come first, which
            // loadCurrentDeep's offset relies on.
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getLectureDao().getAllColumns());

            builder.append(" FROM LECTURE_LAST_POSITION T");
            // The LEFT JOIN keeps a position row even when no lecture has that id; the lecture
            // columns are then NULL.
            builder.append(" LEFT JOIN LECTURE T0 ON T.\"LECTURE_NO\"=T0.\"_id\"");

            // The trailing space lets callers append "WHERE ..." directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected LectureLastPosition loadCurrentDeep(Cursor cursor, boolean lock) {
        // lock is true when loadDeep reads a single row and false from loadAllDeepFromCursor,
        // which already holds the identity scope lock.
        LectureLastPosition entity = loadCurrent(cursor, 0, lock);
        // This entity has 4 columns, so the lecture's columns start at offset 4.
        int offset = getAllColumns().length;

        Lecture lecture = loadCurrentOther(daoSession.getLectureDao(), cursor, offset);
        // A null lecture, as from an unmatched LEFT JOIN, leaves the entity's lecture unchanged.
        if(lecture != null) {
            entity.setLecture(lecture);
        }

        return entity;    
    }

    public LectureLastPosition loadDeep(Long key) {
        // Deep loading by key works only with a single-column primary key.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends T."_id"=? so the key is matched against this table's key, not the lecture's.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is passed as a string selection argument for the ? placeholder.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor is closed on every path, including the exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new LectureLastPosition objects. */
    public List<LectureLastPosition> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<LectureLastPosition> list = new ArrayList<LectureLastPosition>(count);
        
        if (cursor.moveToFirst()) {
            // Locks the identity scope once for the whole loop and reserves room for count
            // entries, which is why each row is loaded with lock false.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // Unlocking in finally means a row that fails to load does not leave the scope
                // locked.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        // An empty cursor gives an empty list without touching the identity scope.
        return list;
    }
    
    protected List<LectureLastPosition> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<LectureLastPosition> queryDeep(String where, String... selectionArg) {
        // where is appended raw after the deep SELECT, so it must start with its keyword, for
        // example "WHERE T.\"POSITION\" > ?", and use T for this table and T0 for LECTURE.
        // selectionArg fills the ? marks, and the helper always closes the cursor.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }

}
