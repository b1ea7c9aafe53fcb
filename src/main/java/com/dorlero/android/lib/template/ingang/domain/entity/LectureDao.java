/*
 * Maps Lecture objects to rows of the LECTURE table. createTable and dropTable manage the schema,
 * the two bindValues methods copy an entity's fields into a write statement, and readKey and the
 * readEntity methods turn a cursor row back into a Lecture. The column order is the same in
 * Properties, in the CREATE statement, in the bind indices and in the cursor offsets, so adding or
 * moving a column means changing all four together. _queryLectureContainer_Lectures builds one
 * cached query through the LectureContainersWithLectures link table and reuses it for every
 * container id.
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
 * DAO for table "LECTURE".
*/
public class LectureDao extends AbstractDao<Lecture, Long> {

    /**
     * Must match the literal "LECTURE" written in createTable, dropTable and the deep join in
     * LectureLastPositionDao.
     */
    public static final String TABLENAME = "LECTURE";

    /**
     * Properties of entity Lecture.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property's first argument is its column ordinal. It equals the cursor offset that
         * readEntity adds and is one less than the bind index, so Rank (3) is bound at 4 and read
         * at offset + 3. Only Id is marked as the primary key, and it is stored in the "_id"
         * column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * The primitive types here (No, Rank, Lecture_time, Group_chk) match the NOT NULL columns,
         * so these fields always hold a number and are never null.
         */
        public final static Property No = new Property(1, long.class, "no", false, "NO");
        public final static Property Link_db = new Property(2, String.class, "link_db", false, "LINK_DB");
        public final static Property Rank = new Property(3, int.class, "rank", false, "RANK");
        public final static Property TypedPk = new Property(4, String.class, "typedPk", false, "TYPED_PK");
        public final static Property Flag = new Property(5, String.class, "flag", false, "FLAG");
        public final static Property Type = new Property(6, String.class, "type", false, "TYPE");
        public final static Property Onflag = new Property(7, String.class, "onflag", false, "ONFLAG");
        public final static Property Melody_no = new Property(8, String.class, "melody_no", false, "MELODY_NO");
        public final static Property Name = new Property(9, String.class, "name", false, "NAME");
        public final static Property SubName = new Property(10, String.class, "subName", false, "SUB_NAME");
        public final static Property Movie = new Property(11, String.class, "movie", false, "MOVIE");
        public final static Property Movie2 = new Property(12, String.class, "movie2", false, "MOVIE2");
        public final static Property Movie_mobile = new Property(13, String.class, "movie_mobile", false, "MOVIE_MOBILE");
        public final static Property Lecture_time = new Property(14, int.class, "lecture_time", false, "LECTURE_TIME");
        public final static Property Image1 = new Property(15, String.class, "image1", false, "IMAGE1");
        public final static Property Image2 = new Property(16, String.class, "image2", false, "IMAGE2");
        public final static Property Movie_eps = new Property(17, String.class, "movie_eps", false, "MOVIE_EPS");
        public final static Property Movie_hd = new Property(18, String.class, "movie_hd", false, "MOVIE_HD");
        public final static Property Group_chk = new Property(19, int.class, "group_chk", false, "GROUP_CHK");
        public final static Property IconUrl = new Property(20, String.class, "iconUrl", false, "ICON_URL");
    }

    /**
     * Built on the first relation lookup and then shared by all threads; each call works on its
     * own per-thread copy.
     */
    private Query<Lecture> lectureContainer_LecturesQuery;

    public LectureDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Unlike LectureLastPositionDao, this class keeps no DaoSession field, so the session only
     * reaches the superclass.
     */
    public LectureDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement becomes CREATE TABLE IF NOT EXISTS and does nothing
        // when the table already exists; with false, a second call fails because the table is
        // already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"LECTURE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NO\" INTEGER NOT NULL ," + // 1: no
                "\"LINK_DB\" TEXT," + // 2: link_db
                "\"RANK\" INTEGER NOT NULL ," + // 3: rank
                "\"TYPED_PK\" TEXT," + // 4: typedPk
                "\"FLAG\" TEXT," + // 5: flag
                "\"TYPE\" TEXT," + // 6: type
                "\"ONFLAG\" TEXT," + // 7: onflag
                "\"MELODY_NO\" TEXT," + // 8: melody_no
                "\"NAME\" TEXT," + // 9: name
                "\"SUB_NAME\" TEXT," + // 10: subName
                "\"MOVIE\" TEXT," + // 11: movie
                "\"MOVIE2\" TEXT," + // 12: movie2
                "\"MOVIE_MOBILE\" TEXT," + // 13: movie_mobile
                "\"LECTURE_TIME\" INTEGER NOT NULL ," + // 14: lecture_time
                "\"IMAGE1\" TEXT," + // 15: image1
                "\"IMAGE2\" TEXT," + // 16: image2
                "\"MOVIE_EPS\" TEXT," + // 17: movie_eps
                "\"MOVIE_HD\" TEXT," + // 18: movie_hd
                "\"GROUP_CHK\" INTEGER NOT NULL ," + // 19: group_chk
                "\"ICON_URL\" TEXT);"); // 20: iconUrl
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true, dropping a table that is absent is not an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LECTURE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Lecture entity) {
        // Clearing first resets every parameter to NULL. A string field skipped below because it
        // is null is then stored as NULL, rather than keeping a value bound for an earlier entity
        // on a reused statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so the database assigns the key on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Primitive fields are bound unconditionally because their columns are NOT NULL.
        stmt.bindLong(2, entity.getNo());
 
        String link_db = entity.getLink_db();
        if (link_db != null) {
            stmt.bindString(3, link_db);
        }
        stmt.bindLong(4, entity.getRank());
 
        String typedPk = entity.getTypedPk();
        if (typedPk != null) {
            stmt.bindString(5, typedPk);
        }
 
        String flag = entity.getFlag();
        if (flag != null) {
            stmt.bindString(6, flag);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(7, type);
        }
 
        String onflag = entity.getOnflag();
        if (onflag != null) {
            stmt.bindString(8, onflag);
        }
 
        String melody_no = entity.getMelody_no();
        if (melody_no != null) {
            stmt.bindString(9, melody_no);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(10, name);
        }
 
        String subName = entity.getSubName();
        if (subName != null) {
            stmt.bindString(11, subName);
        }
 
        String movie = entity.getMovie();
        if (movie != null) {
            stmt.bindString(12, movie);
        }
 
        String movie2 = entity.getMovie2();
        if (movie2 != null) {
            stmt.bindString(13, movie2);
        }
 
        String movie_mobile = entity.getMovie_mobile();
        if (movie_mobile != null) {
            stmt.bindString(14, movie_mobile);
        }
        // Bind index 15 is column ordinal 14, LECTURE_TIME.
        stmt.bindLong(15, entity.getLecture_time());
 
        String image1 = entity.getImage1();
        if (image1 != null) {
            stmt.bindString(16, image1);
        }
 
        String image2 = entity.getImage2();
        if (image2 != null) {
            stmt.bindString(17, image2);
        }
 
        String movie_eps = entity.getMovie_eps();
        if (movie_eps != null) {
            stmt.bindString(18, movie_eps);
        }
 
        String movie_hd = entity.getMovie_hd();
        if (movie_hd != null) {
            stmt.bindString(19, movie_hd);
        }
        stmt.bindLong(20, entity.getGroup_chk());
 
        String iconUrl = entity.getIconUrl();
        if (iconUrl != null) {
            // Index 21 is the last of the 21 columns; the statement's parameters must follow
            // exactly this order.
            stmt.bindString(21, iconUrl);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Lecture entity) {
        // Same mapping as the DatabaseStatement overload, but on an Android SQLiteStatement; a
        // change to one overload has to be made to the other as well.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getNo());
 
        String link_db = entity.getLink_db();
        if (link_db != null) {
            stmt.bindString(3, link_db);
        }
        stmt.bindLong(4, entity.getRank());
 
        String typedPk = entity.getTypedPk();
        if (typedPk != null) {
            stmt.bindString(5, typedPk);
        }
 
        String flag = entity.getFlag();
        if (flag != null) {
            stmt.bindString(6, flag);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(7, type);
        }
 
        String onflag = entity.getOnflag();
        if (onflag != null) {
            stmt.bindString(8, onflag);
        }
 
        String melody_no = entity.getMelody_no();
        if (melody_no != null) {
            stmt.bindString(9, melody_no);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(10, name);
        }
 
        String subName = entity.getSubName();
        if (subName != null) {
            stmt.bindString(11, subName);
        }
 
        String movie = entity.getMovie();
        if (movie != null) {
            stmt.bindString(12, movie);
        }
 
        String movie2 = entity.getMovie2();
        if (movie2 != null) {
            stmt.bindString(13, movie2);
        }
 
        String movie_mobile = entity.getMovie_mobile();
        if (movie_mobile != null) {
            stmt.bindString(14, movie_mobile);
        }
        stmt.bindLong(15, entity.getLecture_time());
 
        String image1 = entity.getImage1();
        if (image1 != null) {
            stmt.bindString(16, image1);
        }
 
        String image2 = entity.getImage2();
        if (image2 != null) {
            stmt.bindString(17, image2);
        }
 
        String movie_eps = entity.getMovie_eps();
        if (movie_eps != null) {
            stmt.bindString(18, movie_eps);
        }
 
        String movie_hd = entity.getMovie_hd();
        if (movie_hd != null) {
            stmt.bindString(19, movie_hd);
        }
        stmt.bindLong(20, entity.getGroup_chk());
 
        String iconUrl = entity.getIconUrl();
        if (iconUrl != null) {
            stmt.bindString(21, iconUrl);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the row. It is 0 for a plain select and
        // larger when other columns come first, as in LectureLastPositionDao's deep join, where
        // Lecture's columns begin at offset 4.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Lecture readEntity(Cursor cursor, int offset) {
        Lecture entity = new Lecture();
        // Delegates to the in-place reader, so both paths share one column mapping.
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Lecture entity, int offset) {
        // Cursor.getLong returns 0 for a NULL column, so the isNull check is what keeps a missing
        // id or string null; primitive columns are read directly.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // For example, with offset 4, NO is read from row column 5 and NAME (ordinal 9) from
        // column 13.
        entity.setNo(cursor.getLong(offset + 1));
        entity.setLink_db(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setRank(cursor.getInt(offset + 3));
        entity.setTypedPk(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFlag(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setType(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setOnflag(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setMelody_no(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setName(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setSubName(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setMovie(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setMovie2(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setMovie_mobile(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setLecture_time(cursor.getInt(offset + 14));
        entity.setImage1(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setImage2(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setMovie_eps(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setMovie_hd(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setGroup_chk(cursor.getInt(offset + 19));
        entity.setIconUrl(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(Lecture entity, long rowId) {
        // rowId is the id SQLite assigned on insert; storing it in the entity makes hasKey return
        // true from then on.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Lecture entity) {
        // Null-safe: a null entity gives a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(Lecture entity) {
        // Unlike getKey, this needs a non-null entity; an entity that has not been inserted yet
        // reports false.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "lectures" to-many relationship of LectureContainer. */
    public List<Lecture> _queryLectureContainer_Lectures(Long lectureContainerId) {
        // The lock guards only the lazy build, so two threads making the first call cannot both
        // create the query. The value given to eq here is replaced on every call by setParameter
        // below.
        synchronized (this) {
            if (lectureContainer_LecturesQuery == null) {
                QueryBuilder<Lecture> queryBuilder = queryBuilder();
                // Joins LECTURE (alias T) to the link table, matching the link's LectureId column
                // against Lecture's primary key, and keeps only link rows whose LectureContainerId
                // equals the parameter.
                queryBuilder.join(LectureContainersWithLectures.class, LectureContainersWithLecturesDao.Properties.LectureId)
                    .where(LectureContainersWithLecturesDao.Properties.LectureContainerId.eq(lectureContainerId));
                // Returns lectures in ascending RANK order; T is the alias of the LECTURE table.
                queryBuilder.orderRaw("T.'RANK' ASC");
                lectureContainer_LecturesQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives a query instance tied to the calling thread, so setting the
        // parameter here does not disturb another thread using the same cached query.
        Query<Lecture> query = lectureContainer_LecturesQuery.forCurrentThread();
        // Parameter 0 is the container-id placeholder from the where clause, which is the query's
        // only parameter.
        query.setParameter(0, lectureContainerId);
        // A container with no linked lectures yields an empty list.
        return query.list();
    }

}
