/*
 * Maps LectureBookmark entities to and from the LECTURE_BOOKMARK table with greenDAO, plus a
 * joined "deep" read that also fills each bookmark's Lecture. Writes go through bindValues, and
 * plain reads go through readEntity at cursor offsets 0 to 2. Deep reads build one cached SELECT
 * that joins LECTURE, then split each row by column count between this DAO and the Lecture DAO
 * from the shared DaoSession. The deep methods and attachEntity rely on that session, so they need
 * the two-argument constructor.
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

public class LectureBookmarkDao extends AbstractDao<LectureBookmark, Long> {

    public static final String TABLENAME = "LECTURE_BOOKMARK";

    /**
     * Properties of entity LectureBookmark.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first constructor argument is the column ordinal, and it must match both the CREATE
         * TABLE order and the cursor offsets used in readEntity (0 to 2).
         */
        public final static Property No = new Property(0, Long.class, "no", true, "_id");
        public final static Property Position = new Property(1, int.class, "position", false, "POSITION");
        public final static Property LectureNo = new Property(2, long.class, "lectureNo", false, "LECTURE_NO");
    }

    /**
     * Stays null under the one-argument constructor. It is handed to every attached entity and
     * used to reach the Lecture DAO for joins.
     */
    private DaoSession daoSession;

    /**
     * Lazily built and then reused by every deep query.
     */
    private String selectDeep;

    public LectureBookmarkDao(DaoConfig config) {
        super(config);
    }

    public LectureBookmarkDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"LECTURE_BOOKMARK\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: no
                "\"POSITION\" INTEGER NOT NULL ," + // 1: position
                "\"LECTURE_NO\" INTEGER NOT NULL );"); // 2: lectureNo
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LECTURE_BOOKMARK\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, LectureBookmark entity) {
        // Clearing first matters because slot 1 is skipped for a null key. It is then bound as
        // NULL, so SQLite picks the AUTOINCREMENT id instead of reusing one from an earlier
        // entity.
        stmt.clearBindings();

        Long no = entity.getNo();
        if (no != null) {
            stmt.bindLong(1, no);
        }
        stmt.bindLong(2, entity.getPosition());
        stmt.bindLong(3, entity.getLectureNo());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, LectureBookmark entity) {
        // Same binding as the DatabaseStatement overload, for the raw SQLiteStatement path.
        stmt.clearBindings();

        Long no = entity.getNo();
        if (no != null) {
            stmt.bindLong(1, no);
        }
        stmt.bindLong(2, entity.getPosition());
        stmt.bindLong(3, entity.getLectureNo());
    }

    @Override
    protected final void attachEntity(LectureBookmark entity) {
        super.attachEntity(entity);
        // Gives the entity the session its lazy relations load through.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Only the key column is nullable. position and lectureNo are NOT NULL, so they are read
        // without a null check.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public LectureBookmark readEntity(Cursor cursor, int offset) {
        LectureBookmark entity = new LectureBookmark(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // no
                cursor.getInt(offset + 1), // position
                cursor.getLong(offset + 2) // lectureNo
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, LectureBookmark entity, int offset) {
        entity.setNo(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPosition(cursor.getInt(offset + 1));
        entity.setLectureNo(cursor.getLong(offset + 2));
    }

    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(LectureBookmark entity, long rowId) {
        // After an insert the SQLite rowid becomes the entity's no, so the next update or delete
        // targets that row.
        entity.setNo(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(LectureBookmark entity) {
        if (entity != null) {
            return entity.getNo();
        }
        else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(LectureBookmark entity) {
        // A null no marks an entity that has not been inserted. The entity itself must not be null
        // here.
        return entity.getNo() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Builds "SELECT T.cols,T0.cols FROM LECTURE_BOOKMARK T LEFT JOIN LECTURE T0 ON ... " with a
     * trailing space so a WHERE clause can be appended directly. The LEFT JOIN keeps bookmarks
     * whose LECTURE_NO has no matching lecture, with the T0 columns null.
     */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getLectureDao().getAllColumns());
            builder.append(" FROM LECTURE_BOOKMARK T");
            builder.append(" LEFT JOIN LECTURE T0 ON T.\"LECTURE_NO\"=T0.\"_id\"");
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }

    protected LectureBookmark loadCurrentDeep(Cursor cursor, boolean lock) {
        LectureBookmark entity = loadCurrent(cursor, 0, lock);
        // Lecture columns start right after this table's three columns, so the offset here is 3.
        int offset = getAllColumns().length;

        Lecture lecture = loadCurrentOther(daoSession.getLectureDao(), cursor, offset);
        // When the joined lecture columns yield no Lecture, the bookmark's lecture stays unset.
        if (lecture != null) {
            entity.setLecture(lecture);
        }

        return entity;
    }

    public LectureBookmark loadDeep(Long key) {
        // The key is bound as a string into the single "T"._id=? condition.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();

        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);

        try {
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true because this single load does not hold the identity scope lock itself.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }

    /** Reads all available rows from the given cursor and returns a list of new LectureBookmark objects. */
    public List<LectureBookmark> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<LectureBookmark> list = new ArrayList<LectureBookmark>(count);

        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole loop, and room is reserved for all
            // rows. That is why each row is loaded with lock false. An empty cursor returns an
            // empty list without locking.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }

    protected List<LectureBookmark> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            // The cursor is closed even when loading throws.
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<LectureBookmark> queryDeep(String where, String... selectionArg) {
        // The where text is appended after "... T0 ON ... " as is. It must start with a keyword
        // such as WHERE and use the aliases T and T0, for example queryDeep("WHERE
        // T.\"LECTURE_NO\"=?", "5").
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
}
