/*
 * Manages a second greenDAO database beside the base manager's connection. connect first runs the
 * base connect, then opens dorlero.db through DaoMaster.DevOpenHelper and builds a DaoMaster and
 * one DaoSession on it. It then creates each entity table that is absent. getIngangDaoSession
 * reopens through connect when the database has been closed, and close shuts the base connection
 * before this one.
 */
package com.dorlero.android.lib.template.ingang.domain;

import android.content.Context;

import com.dorlero.android.lib.template.domain.DatabaseManager;
import com.dorlero.android.lib.template.ingang.domain.entity.CapturableAppDao;
import com.dorlero.android.lib.template.ingang.domain.entity.CoursePaymentDao;
import com.dorlero.android.lib.template.ingang.domain.entity.DaoMaster;
import com.dorlero.android.lib.template.ingang.domain.entity.DaoSession;
import com.dorlero.android.lib.template.ingang.domain.entity.LectureBookmarkDao;
import com.dorlero.android.lib.template.ingang.domain.entity.LectureContainerDao;
import com.dorlero.android.lib.template.ingang.domain.entity.LectureContainersWithLecturesDao;
import com.dorlero.android.lib.template.ingang.domain.entity.LectureDao;
import com.dorlero.android.lib.template.ingang.domain.entity.LectureLastPositionDao;
import com.dorlero.android.lib.template.ingang.domain.entity.MiniCourseDao;
import com.dorlero.android.lib.template.ingang.domain.entity.RegularCourseDao;
import com.dorlero.android.lib.template.ingang.domain.entity.SpecialCourseDao;

import org.greenrobot.greendao.database.Database;

/**
 * Keeps a second greenDAO database, "dorlero.db", next to the base manager's connection. Both are
 * opened in connect() and closed in close().
 */
public class DatabaseManagerIngang extends DatabaseManager {

    protected DaoMaster mIngangDaoMaster;

    protected DaoSession mIngangDaoSession;

    protected Database mIngangDatabase;

    public DatabaseManagerIngang(final Context context) {
        super(context);
    }

    @Override
    protected void connect() {
        super.connect();
        // A null cursor factory selects the default; greenDAO's DevOpenHelper drops and recreates
        // all tables when the schema version changes.
        final DaoMaster.DevOpenHelper ingangOpenHelper = new DaoMaster.DevOpenHelper(mContext, "dorlero.db", null);
        mIngangDatabase = ingangOpenHelper.getWritableDb();
        mIngangDaoMaster = new DaoMaster(mIngangDatabase);
        mIngangDaoSession = mIngangDaoMaster.newSession();

        // create tables
        LectureDao.createTable(mIngangDatabase, true);
        // Passing true adds IF NOT EXISTS, so running connect again on an existing file leaves its
        // tables and rows in place.
        LectureContainerDao.createTable(mIngangDatabase, true);
        RegularCourseDao.createTable(mIngangDatabase, true);
        MiniCourseDao.createTable(mIngangDatabase, true);
        SpecialCourseDao.createTable(mIngangDatabase, true);
        CoursePaymentDao.createTable(mIngangDatabase, true);
        CapturableAppDao.createTable(mIngangDatabase, true);
        LectureBookmarkDao.createTable(mIngangDatabase, true);
        LectureLastPositionDao.createTable(mIngangDatabase, true);
        LectureContainersWithLecturesDao.createTable(mIngangDatabase, true);
    }

    public DaoSession getIngangDaoSession() {
        // Reads mIngangDatabase directly, so connect must already have assigned it; a closed
        // database triggers a full connect, including the base one.
        if (!mIngangDatabase.isOpen()) {
            connect();
        }
        return mIngangDaoSession;
    }

    @Override
    public void close() {
        super.close();
        mIngangDatabase.close();

    }
}
