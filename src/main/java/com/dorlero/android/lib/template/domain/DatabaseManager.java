package com.dorlero.android.lib.template.domain;

import android.content.Context;

import com.dorlero.android.lib.template.domain.entity.BinaryDownloadQueueEntryDao;
import com.dorlero.android.lib.template.domain.entity.DaoMaster;
import com.dorlero.android.lib.template.domain.entity.DaoSession;
import com.dorlero.android.lib.template.domain.entity.DownloadQueueEntryDao;

import org.greenrobot.greendao.database.Database;

/**
 * Opens the app's greenDAO database, "dorlero.db", in the constructor through connect().
 * Subclasses that keep more tables in the same file override connect() and call super first, so
 * both schemas share one file and one schema version.
 */
public class DatabaseManager {

    protected Context mContext;

    protected DaoMaster mDaoMaster;

    protected DaoSession mDaoSession;

    protected Database mDatabase;

    public DatabaseManager(final Context context) {
        mContext = context;

        connect();
    }

    protected void connect() {
        final DaoMaster.DevOpenHelper openHelper = new DaoMaster.DevOpenHelper(mContext, "dorlero.db", null);
        mDatabase = openHelper.getWritableDb();
        mDaoMaster = new DaoMaster(mDatabase);
        mDaoSession = mDaoMaster.newSession();

        // create tables
        DownloadQueueEntryDao.createTable(mDatabase, true);
        BinaryDownloadQueueEntryDao.createTable(mDatabase, true);
    }

    public DaoSession getDaoSession() {
        if (!mDatabase.isOpen()) {
            connect();
        }
        return mDaoSession;
    }

    public void close() {
        mDatabase.close();
    }

    public boolean isClosed() {
        return !mDatabase.isOpen();
    }

    public Context getContext() {
        return mContext;
    }
}
