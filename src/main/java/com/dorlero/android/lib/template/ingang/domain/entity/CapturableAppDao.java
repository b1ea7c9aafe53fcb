/*
 * Maps CapturableApp objects to the CAPTURABLE_APP table, which has two nullable TEXT columns and
 * no primary key, so the key type is Void. createTable and dropTable run plain SQL on a given
 * Database. bindValues copies the two fields into statement parameters, and the readEntity pair
 * copies cursor columns back in the same order. Every key hook returns null or false because there
 * is no key column to read or assign.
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
 * DAO for table "CAPTURABLE_APP".
*/
public class CapturableAppDao extends AbstractDao<CapturableApp, Void> {

    public static final String TABLENAME = "CAPTURABLE_APP";

    /**
     * Properties of entity CapturableApp.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 and 1 match the column order in createTable and the offset+0 and offset+1
         * reads; the false argument marks neither column as the primary key.
         */
        public final static Property PackageName = new Property(0, String.class, "packageName", false, "PACKAGE_NAME");
        public final static Property AppName = new Property(1, String.class, "appName", false, "APP_NAME");
    }


    public CapturableAppDao(DaoConfig config) {
        super(config);
    }
    
    public CapturableAppDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS "CAPTURABLE_APP"
        // (...), so repeated calls do not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CAPTURABLE_APP\" (" + //
                "\"PACKAGE_NAME\" TEXT," + // 0: packageName
                "\"APP_NAME\" TEXT);"); // 1: appName
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CAPTURABLE_APP\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CapturableApp entity) {
        // clearBindings resets both parameters to NULL, so a null field is written as NULL rather
        // than keeping the previous entity's value; parameter indexes start at 1.
        stmt.clearBindings();
 
        String packageName = entity.getPackageName();
        if (packageName != null) {
            stmt.bindString(1, packageName);
        }
 
        String appName = entity.getAppName();
        if (appName != null) {
            stmt.bindString(2, appName);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CapturableApp entity) {
        // Performs the same binding as the DatabaseStatement overload, for the platform
        // SQLiteStatement type.
        stmt.clearBindings();
 
        String packageName = entity.getPackageName();
        if (packageName != null) {
            stmt.bindString(1, packageName);
        }
 
        String appName = entity.getAppName();
        if (appName != null) {
            stmt.bindString(2, appName);
        }
    }

    @Override
    public Void readKey(Cursor cursor, int offset) {
        return null;
    }    

    @Override
    public CapturableApp readEntity(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor; a SQL NULL becomes a
        // Java null.
        CapturableApp entity = new CapturableApp( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // packageName
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // appName
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, CapturableApp entity, int offset) {
        entity.setPackageName(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setAppName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
     }
    
    @Override
    protected final Void updateKeyAfterInsert(CapturableApp entity, long rowId) {
        return null;
    }
    
    @Override
    public Void getKey(CapturableApp entity) {
        return null;
    }

    @Override
    public boolean hasKey(CapturableApp entity) {
        return false;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
