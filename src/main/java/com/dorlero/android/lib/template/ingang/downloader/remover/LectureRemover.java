/*
 * Deletes a lecture along with its queued download records. It looks up the download queue entry
 * matching the Lecture type and the lecture's entity id, then removes each binary entry's local
 * file and row, then the queue entry itself. Last, it deletes the lecture from the separate ingang
 * session.
 */
package com.dorlero.android.lib.template.ingang.downloader.remover;

import com.dorlero.android.lib.template.domain.entity.BinaryDownloadQueueEntry;
import com.dorlero.android.lib.template.domain.entity.BinaryDownloadQueueEntryDao;
import com.dorlero.android.lib.template.domain.entity.DaoSession;
import com.dorlero.android.lib.template.domain.entity.DownloadQueueEntry;
import com.dorlero.android.lib.template.domain.entity.DownloadQueueEntryDao;
import com.dorlero.android.lib.template.ingang.domain.entity.Lecture;
import com.dorlero.android.lib.template.ingang.downloader.DownloadServiceIngang;

import java.util.List;

public class LectureRemover {

    protected DownloadServiceIngang mDownloadService;

    public LectureRemover(DownloadServiceIngang downloadService) {
        mDownloadService = downloadService;
    }

    public void remove(Lecture lecture) {
        DaoSession daoSession = mDownloadService.getDaoSession();
        DownloadQueueEntryDao downloadQueueEntryDao = daoSession.getDownloadQueueEntryDao();
        BinaryDownloadQueueEntryDao binaryDownloadQueueEntryDao = daoSession.getBinaryDownloadQueueEntryDao();
        // limit(1) with unique() yields at most one row, or null when the lecture was never
        // enqueued; in that case every download record step is skipped.
        DownloadQueueEntry downloadQueueEntry = downloadQueueEntryDao.queryBuilder().where(
                    DownloadQueueEntryDao.Properties.EntityType.eq(Lecture.class.getSimpleName()),
                    DownloadQueueEntryDao.Properties.EntityId.eq(lecture.getEntityId())
                ).limit(1).unique();
        if (downloadQueueEntry != null) {
            List<BinaryDownloadQueueEntry> binaryDownloadQueueEntries = binaryDownloadQueueEntryDao.queryBuilder().where(
                    BinaryDownloadQueueEntryDao.Properties.DownloadQueueEntryId.eq(downloadQueueEntry.getId())
                ).list();
            if (binaryDownloadQueueEntries != null) {
                for (BinaryDownloadQueueEntry binaryDownloadQueueEntry : binaryDownloadQueueEntries) {
                    binaryDownloadQueueEntry.deleteLocalFile();
                    // Each binary's local file is deleted before its row, so no file is left on
                    // disk without a record naming it.
                    binaryDownloadQueueEntryDao.delete(binaryDownloadQueueEntry);
                }
            }
            // Deleted only after all its binaries, so no binary row is left pointing at a removed
            // queue entry id.
            daoSession.delete(downloadQueueEntry);
        }
        // Runs whether or not a queue entry was found, so a lecture with no downloads is still
        // removed.
        mDownloadService.getIngangDaoSession().delete(lecture);
    }

}
