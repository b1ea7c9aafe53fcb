/*
 * Maps LectureContainer objects to the four-column LECTURE_CONTAINER table. Properties fixes each
 * column's position and name. createTable, bindValues and readEntity all rely on that same order:
 * bind indexes are the position plus one, and cursor offsets equal the position. An insert binds
 * the entity's values and then writes the new row id back into it. The three course lookups build
 * one query each on first use, through buildCourseQuery, cache it, and run a per-thread copy with
 * the course number as its only parameter.
 */
package com.dorlero.android.lib.template.ingang.domain.entity;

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
 * DAO for table "LECTURE_CONTAINER".
*/
public class LectureContainerDao extends AbstractDao<LectureContainer, Long> {

    public static final String TABLENAME = "LECTURE_CONTAINER";

    /**
     * Properties of entity LectureContainer.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal is the cursor offset used by readEntity and one less than the bind index in
         * bindValues. The "_id" column is the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TypedPk = new Property(1, String.class, "typedPk", false, "TYPED_PK");
        public final static Property Ordinal = new Property(2, int.class, "ordinal", false, "ORDINAL");
        public final static Property CourseNo = new Property(3, long.class, "courseNo", false, "COURSE_NO");
    }

    /**
     * Stays null when this DAO is built with the one-argument constructor, and attachEntity then
     * hands entities a null session.
     */
    private DaoSession daoSession;

    /**
     * Each query is built on first use and reused on every later call.
     */
    private Query<LectureContainer> regularCourse_LectureContainersQuery;
    private Query<LectureContainer> miniCourse_LectureContainersQuery;
    private Query<LectureContainer> specialCourse_LectureContainersQuery;

    public LectureContainerDao(DaoConfig config) {
        super(config);
    }
    
    public LectureContainerDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists, an existing table is left as it is; without it, CREATE fails if the
        // table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"LECTURE_CONTAINER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TYPED_PK\" TEXT," + // 1: typedPk
                "\"ORDINAL\" INTEGER NOT NULL ," + // 2: ordinal
                "\"COURSE_NO\" INTEGER NOT NULL );"); // 3: courseNo
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists, a missing table is not an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LECTURE_CONTAINER\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, LectureContainer entity) {
        // Statements are reused across entities, so clearing first stops a null id or typedPk from
        // keeping the value bound for the previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves the key unbound (NULL), so SQLite assigns the next row id through
        // AUTOINCREMENT.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String typedPk = entity.getTypedPk();
        if (typedPk != null) {
            stmt.bindString(2, typedPk);
        }
        // ordinal and courseNo are primitives and are always bound, which matches their NOT NULL
        // columns.
        stmt.bindLong(3, entity.getOrdinal());
        stmt.bindLong(4, entity.getCourseNo());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, LectureContainer entity) {
        // This is the same binding for the platform statement type. Both overloads must stay in
        // step with each other and with the column order.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String typedPk = entity.getTypedPk();
        if (typedPk != null) {
            stmt.bindString(2, typedPk);
        }
        stmt.bindLong(3, entity.getOrdinal());
        stmt.bindLong(4, entity.getCourseNo());
    }

    @Override
    protected final void attachEntity(LectureContainer entity) {
        super.attachEntity(entity);
        // Besides the base attachment, the entity is given this DAO's session.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns. offset is non-zero when these columns
        // follow another entity's columns in the same cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public LectureContainer readEntity(Cursor cursor, int offset) {
        LectureContainer entity = new LectureContainer();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, LectureContainer entity, int offset) {
        // Offsets follow the Properties ordinals. Only id and typedPk can come back as null, since
        // ordinal and courseNo are NOT NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTypedPk(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setOrdinal(cursor.getInt(offset + 2));
        entity.setCourseNo(cursor.getLong(offset + 3));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(LectureContainer entity, long rowId) {
        // Writes the new row id into the entity, so a later update or delete of the same object
        // targets the row just inserted.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(LectureContainer entity) {
        // A null entity yields a null key instead of throwing; hasKey below, by contrast, needs a
        // non-null entity.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(LectureContainer entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows update calls on this table.
        return true;
    }
    
    /** Internal query to resolve the "lectureContainers" to-many relationship of RegularCourse. */
    public List<LectureContainer> _queryRegularCourse_LectureContainers(long courseNo) {
        // The lock only guards the lazy build, so two threads cannot both build and store the
        // query.
        synchronized (this) {
            if (regularCourse_LectureContainersQuery == null) {
                regularCourse_LectureContainersQuery = buildCourseQuery("rc");
            }
        }
        // forCurrentThread gives each thread its own copy, so setting the parameter here cannot
        // change a query running on another thread.
        Query<LectureContainer> query = regularCourse_LectureContainersQuery.forCurrentThread();
        // Parameter 0 is the course number; the typedPk prefix is already fixed in the built
        // query.
        query.setParameter(0, courseNo);
        return query.list();
    }

    /** Internal query to resolve the "lectureContainers" to-many relationship of MiniCourse. */
    public List<LectureContainer> _queryMiniCourse_LectureContainers(long courseNo) {
        // The lazy build follows the same pattern as the RegularCourse lookup, with the "mc"
        // prefix.
        synchronized (this) {
            if (miniCourse_LectureContainersQuery == null) {
                miniCourse_LectureContainersQuery = buildCourseQuery("mc");
            }
        }
        Query<LectureContainer> query = miniCourse_LectureContainersQuery.forCurrentThread();
        query.setParameter(0, courseNo);
        return query.list();
    }

    /** Internal query to resolve the "lectureContainers" to-many relationship of SpecialCourse. */
    public List<LectureContainer> _querySpecialCourse_LectureContainers(long courseNo) {
        // The lazy build follows the same pattern as the RegularCourse lookup, with the "sc"
        // prefix.
        synchronized (this) {
            if (specialCourse_LectureContainersQuery == null) {
                specialCourse_LectureContainersQuery = buildCourseQuery("sc");
            }
        }
        Query<LectureContainer> query = specialCourse_LectureContainersQuery.forCurrentThread();
        query.setParameter(0, courseNo);
        return query.list();
    }

    /**
     * Course numbers are counted per course type, so a container is matched by its course number
     * and by the type prefix of its typedPk (e.g. "rc" for the containers of a RegularCourse).
     */
    private Query<LectureContainer> buildCourseQuery(String typedPkPrefix) {
        QueryBuilder<LectureContainer> queryBuilder = queryBuilder();
        // eq(null) leaves a placeholder that becomes parameter 0. For example, with prefix "rc"
        // and course number 3, a container with typedPk "rc7" and COURSE_NO 3 matches, while one
        // with typedPk "mc7" does not.
        queryBuilder.where(Properties.CourseNo.eq(null), Properties.TypedPk.like(typedPkPrefix + "%"));
        // T is the alias the query builder gives this table, and containers are returned in
        // ascending ordinal order.
        queryBuilder.orderRaw("T.'ORDINAL' ASC");
        return queryBuilder.build();
    }

}
