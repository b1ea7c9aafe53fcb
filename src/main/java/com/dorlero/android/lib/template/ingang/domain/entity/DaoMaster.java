/*
 * Ties together the ten DAOs of the ingang schema. createAllTables and dropAllTables walk the same
 * ten DAOs. The constructor registers each DAO class so that newSession can build a DaoSession
 * from the resulting config map. OpenHelper creates every table when a database is first created,
 * and DevOpenHelper drops and recreates them all on a version change. Any DAO that is added must
 * appear in all three lists.
 */
package com.dorlero.android.lib.template.ingang.domain.entity;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO: knows all DAOs of the ingang schema. It shares the database file of the template
 * schema, so it uses the template's schema version: with another version either helper would
 * take the file for an older one and drop its tables.
 */
public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = com.dorlero.android.lib.template.domain.entity.DaoMaster.SCHEMA_VERSION;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // onCreate passes false here, so a CREATE TABLE for a table that already exists fails
        // instead of being skipped.
        LectureDao.createTable(db, ifNotExists);
        LectureContainerDao.createTable(db, ifNotExists);
        RegularCourseDao.createTable(db, ifNotExists);
        MiniCourseDao.createTable(db, ifNotExists);
        SpecialCourseDao.createTable(db, ifNotExists);
        CoursePaymentDao.createTable(db, ifNotExists);
        CapturableAppDao.createTable(db, ifNotExists);
        LectureBookmarkDao.createTable(db, ifNotExists);
        LectureLastPositionDao.createTable(db, ifNotExists);
        LectureContainersWithLecturesDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        // onUpgrade passes true, so a table that is missing is skipped rather than failing the
        // drop.
        LectureDao.dropTable(db, ifExists);
        LectureContainerDao.dropTable(db, ifExists);
        RegularCourseDao.dropTable(db, ifExists);
        MiniCourseDao.dropTable(db, ifExists);
        SpecialCourseDao.dropTable(db, ifExists);
        CoursePaymentDao.dropTable(db, ifExists);
        CapturableAppDao.dropTable(db, ifExists);
        LectureBookmarkDao.dropTable(db, ifExists);
        LectureLastPositionDao.dropTable(db, ifExists);
        LectureContainersWithLecturesDao.dropTable(db, ifExists);
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // DaoSession looks up each config by DAO class and clones it. A DAO missing here makes
        // that lookup return null and the session constructor throw.
        registerDaoClass(LectureDao.class);
        registerDaoClass(LectureContainerDao.class);
        registerDaoClass(RegularCourseDao.class);
        registerDaoClass(MiniCourseDao.class);
        registerDaoClass(SpecialCourseDao.class);
        registerDaoClass(CoursePaymentDao.class);
        registerDaoClass(CapturableAppDao.class);
        registerDaoClass(LectureBookmarkDao.class);
        registerDaoClass(LectureLastPositionDao.class);
        registerDaoClass(LectureContainersWithLecturesDao.class);
    }

    public DaoSession newSession() {
        // With the Session scope, loading the same key twice within one session returns the same
        // cached object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Calls {@link #createAllTables(Database, boolean)} in {@link #onCreate(Database)}.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // Called only when the database has no version yet, i.e. on first open of a new file.
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }

    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Every row in these tables is lost on any version change, for example from 5 to 6.
            // onCreate then rebuilds empty tables.
            dropAllTables(db, true);
            onCreate(db);
        }
    }
}
