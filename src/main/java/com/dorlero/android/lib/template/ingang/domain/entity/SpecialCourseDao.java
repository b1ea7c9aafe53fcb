/*
 * Maps SpecialCourse objects to rows of the SPECIAL_COURSE SQLite table and back, on top of
 * greenDAO's AbstractDao. Five columns are kept in one fixed order across the Properties ordinals,
 * the CREATE TABLE statement, the bind indexes (ordinal plus one) and the cursor offsets, so a
 * change to one must be made in all of them. bindValues writes an entity, readEntity fills one
 * from a cursor, and after an insert the rowid is copied into no. attachEntity hands the DAO's
 * session to each entity, which lets SpecialCourse resolve its lecture containers and run delete,
 * refresh and update.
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
 * DAO for table "SPECIAL_COURSE".
*/
public class SpecialCourseDao extends AbstractDao<SpecialCourse, Long> {

    public static final String TABLENAME = "SPECIAL_COURSE";

    /**
     * Properties of entity SpecialCourse.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is the only key property, stored in "_id", SQLite's alias for the rowid
         * because it is declared INTEGER PRIMARY KEY.
         */
        public final static Property No = new Property(0, long.class, "no", true, "_id");
        public final static Property Lecture = new Property(1, String.class, "lecture", false, "LECTURE");
        public final static Property Purpose = new Property(2, String.class, "purpose", false, "PURPOSE");
        public final static Property Teacher = new Property(3, String.class, "teacher", false, "TEACHER");
        public final static Property CoverImageUrl = new Property(4, String.class, "coverImageUrl", false, "COVER_IMAGE_URL");
    }

    /**
     * Stays null when the single-argument constructor is used; attached entities then get a null
     * session and their delete, refresh and update throw DaoException.
     */
    private DaoSession daoSession;


    public SpecialCourseDao(DaoConfig config) {
        super(config);
    }
    
    public SpecialCourseDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS "SPECIAL_COURSE"
        // (...), so repeating it on an existing table does nothing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"SPECIAL_COURSE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: no
                "\"LECTURE\" TEXT," + // 1: lecture
                "\"PURPOSE\" TEXT," + // 2: purpose
                "\"TEACHER\" TEXT," + // 3: teacher
                "\"COVER_IMAGE_URL\" TEXT);"); // 4: coverImageUrl
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SPECIAL_COURSE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, SpecialCourse entity) {
        // Clearing matters because statements are reused and null fields are skipped below; a
        // skipped parameter then reads as SQL NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        // no is a primitive long and is always bound, so an entity left at 0 is stored under key 0
        // rather than getting a rowid picked by SQLite.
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
 
        String coverImageUrl = entity.getCoverImageUrl();
        if (coverImageUrl != null) {
            stmt.bindString(5, coverImageUrl);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, SpecialCourse entity) {
        // Mirrors the DatabaseStatement overload for the plain Android statement type; both must
        // bind the same indexes.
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
 
        String coverImageUrl = entity.getCoverImageUrl();
        if (coverImageUrl != null) {
            stmt.bindString(5, coverImageUrl);
        }
    }

    @Override
    protected final void attachEntity(SpecialCourse entity) {
        super.attachEntity(entity);
        // Runs after the base class has registered the entity; SpecialCourse.__setDaoSession
        // derives myDao from this session.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's first column sits in the cursor row, so one row can hold
        // several entities side by side.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public SpecialCourse readEntity(Cursor cursor, int offset) {
        SpecialCourse entity = new SpecialCourse();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SpecialCourse entity, int offset) {
        // Each column is read at offset plus its ordinal: with offset 2, "_id" comes from column 2
        // and COVER_IMAGE_URL from column 6. The isNull checks map SQL NULL to Java null.
        entity.setNo(cursor.getLong(offset + 0));
        entity.setLecture(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPurpose(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTeacher(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCoverImageUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(SpecialCourse entity, long rowId) {
        // Since "_id" aliases the rowid, the rowid from the insert is the key and is written back
        // into the entity.
        entity.setNo(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(SpecialCourse entity) {
        if(entity != null) {
            // Boxes the primitive no, so a non-null entity never yields a null key.
            return entity.getNo();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(SpecialCourse entity) {
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
