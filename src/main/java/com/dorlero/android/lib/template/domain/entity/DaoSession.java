/*
 * Builds the two DAOs of one session from the DaoMaster configs and registers each under its
 * entity class. Each config is cloned and given its own identity scope of the requested type, so
 * sessions do not share cached entities. Each DAO also receives this session, which it hands to
 * the entities it attaches.
 */
package com.dorlero.android.lib.template.domain.entity;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * {@inheritDoc}
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig downloadQueueEntryDaoConfig;
    private final DaoConfig binaryDownloadQueueEntryDaoConfig;

    private final DownloadQueueEntryDao downloadQueueEntryDao;
    private final BinaryDownloadQueueEntryDao binaryDownloadQueueEntryDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps the identity scope created on the next line private to this session,
        // leaving the master's config unchanged.
        downloadQueueEntryDaoConfig = daoConfigMap.get(DownloadQueueEntryDao.class).clone();
        downloadQueueEntryDaoConfig.initIdentityScope(type);

        binaryDownloadQueueEntryDaoConfig = daoConfigMap.get(BinaryDownloadQueueEntryDao.class).clone();
        binaryDownloadQueueEntryDaoConfig.initIdentityScope(type);

        downloadQueueEntryDao = new DownloadQueueEntryDao(downloadQueueEntryDaoConfig, this);
        binaryDownloadQueueEntryDao = new BinaryDownloadQueueEntryDao(binaryDownloadQueueEntryDaoConfig, this);

        // Registration lets AbstractDaoSession route entity-typed calls to the matching DAO.
        registerDao(DownloadQueueEntry.class, downloadQueueEntryDao);
        registerDao(BinaryDownloadQueueEntry.class, binaryDownloadQueueEntryDao);
    }

    public DownloadQueueEntryDao getDownloadQueueEntryDao() {
        return downloadQueueEntryDao;
    }

    public BinaryDownloadQueueEntryDao getBinaryDownloadQueueEntryDao() {
        return binaryDownloadQueueEntryDao;
    }
}
