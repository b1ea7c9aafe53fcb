/*
 * Maps MiniCourse objects to rows of the MINI_COURSE table and back. The column order given in
 * Properties must be followed by createTable, by both bindValues methods and by readEntity: bind
 * positions are that order plus one, and cursor reads are offset plus that order. Through
 * attachEntity, the DAO hands its session to each entity it attaches, which lets the entity
 * lazy-load its lecture containers and run delete, refresh and update on itself.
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
 * DAO for table "MINI_COURSE".
 */
public class MiniCourseDao extends AbstractDao<MiniCourse, Long> {

    public static final String TABLENAME = "MINI_COURSE";
    /**
     * Null when the single-argument constructor is used; attachEntity then passes null to each
     * entity, leaving it detached.
     */
    private DaoSession daoSession;

    /**
     * Properties of entity MiniCourse.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Maps no to _id, the only primary key; ordinals 0 to 5 follow the table's column order.
         */
        public final static Property No = new Property(0, long.class, "no", true, "_id");
        public final static Property Lecture = new Property(1, String.class, "lecture", false, "LECTURE");
        public final static Property Purpose = new Property(2, String.class, "purpose", false, "PURPOSE");
        public final static Property Teacher = new Property(3, String.class, "teacher", false, "TEACHER");
        public final static Property TeacherId = new Property(4, String.class, "teacherId", false, "TEACHER_ID");
        public final static Property CoverImageUrl = new Property(5, String.class, "coverImageUrl", false, "COVER_IMAGE_URL");
    }


    public MiniCourseDao(DaoConfig config) {
        super(config);
    }

    public MiniCourseDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement does nothing when the table already exists, so
        // repeated calls do not fail.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"MINI_COURSE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: no
                "\"LECTURE\" TEXT," + // 1: lecture
                "\"PURPOSE\" TEXT," + // 2: purpose
                "\"TEACHER\" TEXT," + // 3: teacher
                "\"TEACHER_ID\" TEXT," + // 4: teacherId
                "\"COVER_IMAGE_URL\" TEXT);"); // 5: coverImageUrl
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MINI_COURSE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MiniCourse entity) {
        // The statement is reused, and null fields are skipped below, so without clearing they
        // would keep the previous entity's values instead of being bound as NULL.
        stmt.clearBindings();
        // Positions are 1-based: no goes to 1 and coverImageUrl to 6.
        stmt.bindLong(1, entity.getNo());

        String lecture = entity.getLecture();
        if (lecture != null) {
            stmt.bindString(2, lecture);
        }

        String purpose = entity.getPurpose();
        if (purpose != null) {
            stmt.bindString(3, purpose);
        }

        String teacher = entity.getTeacher();
        if (teacher != null) {
            stmt.bindString(4, teacher);
        }

        String teacherId = entity.getTeacherId();
        if (teacherId != null) {
            stmt.bindString(5, teacherId);
        }

        String coverImageUrl = entity.getCoverImageUrl();
        if (coverImageUrl != null) {
            stmt.bindString(6, coverImageUrl);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, MiniCourse entity) {
        // Same binding as the Database overload, for a plain Android statement.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getNo());

        String lecture = entity.getLecture();
        if (lecture != null) {
            stmt.bindString(2, lecture);
        }

        String purpose = entity.getPurpose();
        if (purpose != null) {
            stmt.bindString(3, purpose);
        }

        String teacher = entity.getTeacher();
        if (teacher != null) {
            stmt.bindString(4, teacher);
        }

        String teacherId = entity.getTeacherId();
        if (teacherId != null) {
            stmt.bindString(5, teacherId);
        }

        String coverImageUrl = entity.getCoverImageUrl();
        if (coverImageUrl != null) {
            stmt.bindString(6, coverImageUrl);
        }
    }

    @Override
    protected final void attachEntity(MiniCourse entity) {
        super.attachEntity(entity);
        // Runs after the base class attaches the entity and gives it this DAO's session.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of the entity's columns, starting at offset.
        return cursor.getLong(offset + 0);
    }

    @Override
    public MiniCourse readEntity(Cursor cursor, int offset) {
        MiniCourse entity = new MiniCourse();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, MiniCourse entity, int offset) {
        entity.setNo(cursor.getLong(offset + 0));
        // Each text column is checked for SQL NULL, so a missing value stays null on the entity.
        entity.setLecture(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPurpose(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTeacher(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTeacherId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCoverImageUrl(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
    }

    @Override
    protected final Long updateKeyAfterInsert(MiniCourse entity, long rowId) {
        // _id is an INTEGER PRIMARY KEY, so SQLite's row id is the key; writing it back lets the
        // entity know its number after an insert.
        entity.setNo(rowId);
        return rowId;
    }

    @Override
    public Long getKey(MiniCourse entity) {
        if (entity != null) {
            return entity.getNo();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(MiniCourse entity) {
        // Throws for every entity: no is a primitive long and always holds a value, so there is no
        // way to tell whether a key was set.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Permits updates of existing rows through this DAO.
        return true;
    }

}
