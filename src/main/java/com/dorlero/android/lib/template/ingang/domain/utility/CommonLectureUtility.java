/*
 * Checks which downloaded videos are missing, unfinished or corrupted by comparing the download
 * queue tables with the files on disk. For each item, validateFiles finds its DownloadQueueEntry
 * by runtime class simple name and entity id. It then walks that entry's BinaryDownloadQueueEntry
 * rows and tests each destination file. Hashing is costly, so a file is hashed only while its
 * md5Checked flag is unset or when the caller forces it. A matching hash sets that flag and saves
 * it, so later non-forced calls skip the file.
 */
package com.dorlero.android.lib.template.ingang.domain.utility;

import android.util.Log;

import com.dorlero.android.lib.template.domain.DatabaseManager;
import com.dorlero.android.lib.template.domain.entity.BinaryDownloadQueueEntry;
import com.dorlero.android.lib.template.domain.entity.BinaryDownloadQueueEntryDao;
import com.dorlero.android.lib.template.domain.entity.DownloadQueueEntry;
import com.dorlero.android.lib.template.domain.entity.DownloadQueueEntryDao;
import com.dorlero.android.lib.template.ingang.downloader.VideoDownloadable;
import com.dorlero.libdoyacutils.UtilityFunctions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CommonLectureUtility {
    private static final String TAG = "CommonLectureUtility";

    /**
     * VideoDownloadable 의 파일 존재 여부를 체크하는 유틸.
     * BinaryDownloadQueueEntry 테이블의 정보와 실제 파일의 존재여부를 비교해서 체크 후,
     * 마지막으로 파일의 MD5를 체크해서 오류가 있는 항목을 filter 해 return.
     * <p>
     * MD5 계산은 병목이 발생할 수 있으므로, md5 체크를 한 적이 없거나 강제로 체크하는 경우에만 진행한다.
     */
    public static <T extends VideoDownloadable> VideoDownloadable.ValidateResult<T> validateFiles(
            DatabaseManager databaseManager,
            List<T> videoDownloadables,
            boolean isForceCheckMD5
    ) {
        Log.e(TAG, "validateFiles() called!!!!");
        VideoDownloadable.ValidateResult<T> validateResult = new VideoDownloadable.ValidateResult<>();

        // Holds each failing item once: every add is guarded by contains, so an item with several
        // bad files is listed a single time.
        List<T> errorList = new ArrayList<>();
        DownloadQueueEntryDao downloadQueueEntryDao = databaseManager.getDaoSession().getDownloadQueueEntryDao();
        BinaryDownloadQueueEntryDao binaryDownloadQueueEntryDao = databaseManager.getDaoSession().getBinaryDownloadQueueEntryDao();

        // Counts items whose every binary row has an existing file and a completion date. Example:
        // with three items, where the first has no queue entry, the second has two complete files
        // and the third has a missing file, the count is 1 and the error list holds only the
        // third.
        int downloadedCount = 0;
        for (T downloadable : videoDownloadables) {
            DownloadQueueEntry downloadQueueEntry = downloadQueueEntryDao.queryBuilder()
                    .where(DownloadQueueEntryDao.Properties.EntityType.eq(downloadable.getClass().getSimpleName()),
                            DownloadQueueEntryDao.Properties.EntityId.eq(downloadable.getEntityId()))
                    .limit(1)
                    .unique();

            // Items that were never queued, or that were queued with no binary rows, are skipped.
            // They are neither counted as downloaded nor reported as errors.
            if (downloadQueueEntry == null) {
                continue;
            }

            List<BinaryDownloadQueueEntry> binaryDownloadQueueEntries = binaryDownloadQueueEntryDao.queryBuilder()
                    .where(BinaryDownloadQueueEntryDao.Properties.DownloadQueueEntryId.eq(downloadQueueEntry.getId()))
                    .list();

            if (binaryDownloadQueueEntries == null || binaryDownloadQueueEntries.isEmpty()) {
                continue;
            }

            // Cleared by a missing file or a missing completion date. An MD5 mismatch lists the
            // item as an error but leaves it counted as downloaded.
            boolean isDownloadCompleted = true;

            for (BinaryDownloadQueueEntry binaryDownloadQueueEntry : binaryDownloadQueueEntries) {
                File file = new File(binaryDownloadQueueEntry.getDestination());

                if (!file.exists()) {
                    if (!errorList.contains(downloadable)) {
                        errorList.add(downloadable);
                    }
                    isDownloadCompleted = false;
                } else if (file.exists() && binaryDownloadQueueEntry.getCompleteDate() == null) {
                    if (!errorList.contains(downloadable)) {
                        errorList.add(downloadable);
                    }
                    isDownloadCompleted = false;
                } else if (binaryDownloadQueueEntry.getCompleteDate() != null &&                // 완료된 파일이고
                        binaryDownloadQueueEntry.getMd5() != null &&                            // 기록된 md5가 있고(없다면 그냥 넘어간다)
                        binaryDownloadQueueEntry.isCryptorRequired() &&                         // 그게 보안걸린 영상이고
                        (!binaryDownloadQueueEntry.isMd5Checked() || isForceCheckMD5) &&                   // md5 체크를 한적이 없거나, 강제로 md5를 체크하는 경우이고
                        file.exists()                                                           // 게다가 파일도 존재한다면 md5 체크 가능
                ) {
                    // 기준 시각 이후에 수정된 파일인데 md5가 비어 있으면 오류로 처리한다
                    if (file.lastModified() > 1579168000000L && (binaryDownloadQueueEntry.getMd5() == null || binaryDownloadQueueEntry.getMd5().isEmpty())
                            && !errorList.contains(downloadable)) {
                        errorList.add(downloadable);
                    } else {
                        // Files reach this point only when they are complete, have a stored hash,
                        // require the cryptor, and are either unchecked or force-checked. The
                        // freshly computed hash is compared with the stored one.
                        String md5 = UtilityFunctions.MD5.calculateMD5(file, 4096L);
                        if (!binaryDownloadQueueEntry.getMd5().equals(md5)) {
                            if (!errorList.contains(downloadable)) {
                                errorList.add(downloadable);
                            }
                        } else {
                            // Saving the flag right away means the next non-forced call treats
                            // this file as verified and skips hashing it.
                            binaryDownloadQueueEntry.setMd5Checked(true);
                            binaryDownloadQueueEntryDao.update(binaryDownloadQueueEntry);
                        }
                    }
                }
            }

            if (isDownloadCompleted) {
                downloadedCount++;
            }
        }

        validateResult.setDownloadedCount(downloadedCount);
        // An empty list is stored as null, so callers must read a null error list as meaning no
        // errors were found.
        validateResult.setErrorList(errorList.isEmpty() ? null : errorList);

        return validateResult;
    }
}
