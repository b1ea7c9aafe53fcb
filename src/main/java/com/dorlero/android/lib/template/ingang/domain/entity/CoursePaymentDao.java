/*
 * Maps CoursePayment objects to the COURSE_PAYMENT table, whose _id column is an INTEGER PRIMARY
 * KEY filled from the entity's no field. bindValues copies nine fields into statement parameters 1
 * to 9, and readEntity reads the same nine columns back starting at a cursor offset.
 * updateKeyAfterInsert writes the insert's row id into no. Each column is addressed by position,
 * so the order in Properties, createTable, bindValues and readEntity must stay the same.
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
 * DAO for table "COURSE_PAYMENT".
*/
public class CoursePaymentDao extends AbstractDao<CoursePayment, Long> {

    public static final String TABLENAME = "COURSE_PAYMENT";

    /**
     * Properties of entity CoursePayment.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The ordinal is the property's column position; true marks No as the primary key, which
         * is stored under _id rather than NO.
         */
        public final static Property No = new Property(0, long.class, "no", true, "_id");
        public final static Property Userid = new Property(1, String.class, "userid", false, "USERID");
        public final static Property TypedPk = new Property(2, String.class, "typedPk", false, "TYPED_PK");
        public final static Property Money_day = new Property(3, String.class, "money_day", false, "MONEY_DAY");
        public final static Property S_day = new Property(4, int.class, "s_day", false, "S_DAY");
        public final static Property E_day = new Property(5, int.class, "e_day", false, "E_DAY");
        public final static Property Money_yn = new Property(6, String.class, "money_yn", false, "MONEY_YN");
        public final static Property Abc_gubun = new Property(7, int.class, "abc_gubun", false, "ABC_GUBUN");
        public final static Property Visible = new Property(8, boolean.class, "visible", false, "VISIBLE");
    }


    public CoursePaymentDao(DaoConfig config) {
        super(config);
    }
    
    public CoursePaymentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Primitive fields (no, s_day, e_day, abc_gubun, visible) get NOT NULL columns, while
        // String fields stay nullable TEXT; visible is stored as INTEGER.
        db.execSQL("CREATE TABLE " + constraint + "\"COURSE_PAYMENT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: no
                "\"USERID\" TEXT," + // 1: userid
                "\"TYPED_PK\" TEXT," + // 2: typedPk
                "\"MONEY_DAY\" TEXT," + // 3: money_day
                "\"S_DAY\" INTEGER NOT NULL ," + // 4: s_day
                "\"E_DAY\" INTEGER NOT NULL ," + // 5: e_day
                "\"MONEY_YN\" TEXT," + // 6: money_yn
                "\"ABC_GUBUN\" INTEGER NOT NULL ," + // 7: abc_gubun
                "\"VISIBLE\" INTEGER NOT NULL );"); // 8: visible
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"COURSE_PAYMENT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CoursePayment entity) {
        stmt.clearBindings();
        // Parameter indexes start at 1, one above the Properties ordinals: no goes to parameter 1
        // and visible to parameter 9.
        stmt.bindLong(1, entity.getNo());
 
        // After clearBindings a skipped parameter is NULL, so a null string field is written as
        // SQL NULL.
        String userid = entity.getUserid();
        if (userid != null) {
            stmt.bindString(2, userid);
        }
 
        String typedPk = entity.getTypedPk();
        if (typedPk != null) {
            stmt.bindString(3, typedPk);
        }
 
        String money_day = entity.getMoney_day();
        if (money_day != null) {
            stmt.bindString(4, money_day);
        }
        stmt.bindLong(5, entity.getS_day());
        stmt.bindLong(6, entity.getE_day());
 
        String money_yn = entity.getMoney_yn();
        if (money_yn != null) {
            stmt.bindString(7, money_yn);
        }
        stmt.bindLong(8, entity.getAbc_gubun());
        // The boolean is stored as 1 or 0, and readEntity turns any nonzero value back into true.
        stmt.bindLong(9, entity.getVisible() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CoursePayment entity) {
        // Mirrors the overload above parameter for parameter; a change to one must also be made to
        // the other.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getNo());
 
        String userid = entity.getUserid();
        if (userid != null) {
            stmt.bindString(2, userid);
        }
 
        String typedPk = entity.getTypedPk();
        if (typedPk != null) {
            stmt.bindString(3, typedPk);
        }
 
        String money_day = entity.getMoney_day();
        if (money_day != null) {
            stmt.bindString(4, money_day);
        }
        stmt.bindLong(5, entity.getS_day());
        stmt.bindLong(6, entity.getE_day());
 
        String money_yn = entity.getMoney_yn();
        if (money_yn != null) {
            stmt.bindString(7, money_yn);
        }
        stmt.bindLong(8, entity.getAbc_gubun());
        stmt.bindLong(9, entity.getVisible() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // _id is the first column, so the key is read at offset itself.
        return cursor.getLong(offset + 0);
    }    

    @Override
    public CoursePayment readEntity(Cursor cursor, int offset) {
        // Creates an empty CoursePayment, whose visible flag starts true, and fills every field
        // through the three-argument readEntity.
        CoursePayment entity = new CoursePayment();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, CoursePayment entity, int offset) {
        entity.setNo(cursor.getLong(offset + 0));
        // Nullable TEXT columns are tested with isNull first and set to null when they hold SQL
        // NULL; the NOT NULL integer columns are read directly.
        entity.setUserid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTypedPk(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMoney_day(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setS_day(cursor.getInt(offset + 4));
        entity.setE_day(cursor.getInt(offset + 5));
        entity.setMoney_yn(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setAbc_gubun(cursor.getInt(offset + 7));
        entity.setVisible(cursor.getShort(offset + 8) != 0);
     }
    
    @Override
    protected final Long updateKeyAfterInsert(CoursePayment entity, long rowId) {
        // Because _id is an INTEGER PRIMARY KEY, SQLite uses it as the row id, so the insert's
        // rowId is the new key; for example, an insert that returns row 15 sets no to 15.
        entity.setNo(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(CoursePayment entity) {
        // A null entity gives a null key; otherwise no is boxed, including its default of 0.
        if(entity != null) {
            return entity.getNo();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(CoursePayment entity) {
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
