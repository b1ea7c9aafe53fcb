/*
 * Maps RegularCourse objects to rows of the REGULAR_COURSE SQLite table and back, on top of
 * greenDAO's AbstractDao. The Properties ordinals, the CREATE TABLE column order, the bind indexes
 * (ordinal plus one) and the cursor offsets all describe the same seven columns in the same order,
 * so a change to one must be made in all of them. Writes go through bindValues and reads through
 * readEntity. After an insert, the row id is copied back into the entity's no field, and
 * attachEntity hands the DAO's session to each entity it tracks.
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
 * DAO for table "REGULAR_COURSE".
*/
public class RegularCourseDao extends AbstractDao<RegularCourse, Long> {

    public static final String TABLENAME = "REGULAR_COURSE";

    /**
     * Properties of entity RegularCourse.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is the only key property; it maps to "_id", which as INTEGER PRIMARY KEY is
         * SQLite's alias for the rowid.
         */
        public final static Property No = new Property(0, long.class, "no", true, "_id");
        public final static Property Lecture = new Property(1, String.class, "lecture", false, "LECTURE");
        public final static Property Purpose = new Property(2, String.class, "purpose", false, "PURPOSE");
        public final static Property Teacher = new Property(3, String.class, "teacher", false, "TEACHER");
        public final static Property TeacherId = new Property(4, String.class, "teacherId", false, "TEACHER_ID");
        public final static Property CoverImageUrl = new Property(5, String.class, "coverImageUrl", false, "COVER_IMAGE_URL");
        public final static Property TeacherImageUrl = new Property(6, String.class, "teacherImageUrl", false, "TEACHER_IMAGE_URL");
    }

    /**
     * Session handed to attached entities; it stays null when the single-argument constructor is
     * used, and entities then receive null.
     */
    private DaoSession daoSession;


    public RegularCourseDao(DaoConfig config) {
        super(config);
    }
    
    public RegularCourseDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS "REGULAR_COURSE"
        // (...), so running it against an existing table does nothing instead of failing with an
        // SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"REGULAR_COURSE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: no
                "\"LECTURE\" TEXT," + // 1: lecture
                "\"PURPOSE\" TEXT," + // 2: purpose
                "\"TEACHER\" TEXT," + // 3: teacher
                "\"TEACHER_ID\" TEXT," + // 4: teacherId
                "\"COVER_IMAGE_URL\" TEXT," + // 5: coverImageUrl
                "\"TEACHER_IMAGE_URL\" TEXT);"); // 6: teacherImageUrl
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there fails with an SQL error rather
        // than being ignored.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"REGULAR_COURSE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, RegularCourse entity) {
        // Statements are reused across entities, and null fields are skipped below; without
        // clearing, a skipped parameter would keep the previous entity's value instead of being
        // read as SQL NULL.
        stmt.clearBindings();
 
        // no is a primitive long, so it is always bound; an entity whose no is still 0 is stored
        // under key 0 rather than getting a rowid chosen by SQLite.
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
 
        String teacherImageUrl = entity.getTeacherImageUrl();
        if (teacherImageUrl != null) {
            stmt.bindString(7, teacherImageUrl);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, RegularCourse entity) {
        // Same binding as the DatabaseStatement overload, for the plain Android statement type;
        // the two must stay identical or rows would differ by the path used to write them.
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
 
        String teacherImageUrl = entity.getTeacherImageUrl();
        if (teacherImageUrl != null) {
            stmt.bindString(7, teacherImageUrl);
        }
    }

    @Override
    protected final void attachEntity(RegularCourse entity) {
        super.attachEntity(entity);
        // Passes the session to the entity after the base class has registered it, so
        // session-dependent calls on the entity see this DAO's session.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the position of this entity's first column in the cursor row, which lets one
        // row carry several entities side by side.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public RegularCourse readEntity(Cursor cursor, int offset) {
        RegularCourse entity = new RegularCourse();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, RegularCourse entity, int offset) {
        // Each column is read at offset plus its ordinal: with offset 3, "_id" comes from column 3
        // and TEACHER_IMAGE_URL from column 9. The isNull checks turn SQL NULL into Java null
        // instead of an empty or default value.
        entity.setNo(cursor.getLong(offset + 0));
        entity.setLecture(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPurpose(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTeacher(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTeacherId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCoverImageUrl(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setTeacherImageUrl(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(RegularCourse entity, long rowId) {
        // Because "_id" aliases the rowid, the rowid reported by the insert is the key itself, and
        // writing it back keeps the entity in step with its row.
        entity.setNo(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(RegularCourse entity) {
        if(entity != null) {
            // Boxes the primitive key, so a non-null entity never yields a null key, even when no
            // is 0.
            return entity.getNo();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(RegularCourse entity) {
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
