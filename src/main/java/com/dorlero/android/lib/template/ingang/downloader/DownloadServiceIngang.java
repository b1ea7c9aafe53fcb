/*
 * Backs the shared DownloadService with the DatabaseManagerIngang database, sends each queue entry
 * through LectureFileDownloaderBuilder and points the download notification at the download
 * manager screen. initDatabaseManager creates the manager that every cast to DatabaseManagerIngang
 * below relies on, so those casts hold only while this method is the one setting mDatabaseManager.
 */
package com.dorlero.android.lib.template.ingang.downloader;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.TaskStackBuilder;

import com.dorlero.android.lib.doyacmediaplayer.VideoQuality;
import com.dorlero.android.lib.template.domain.entity.BinaryDownloadQueueEntry;
import com.dorlero.android.lib.template.downloader.BinaryDownloadQueueEntryDownloader;
import com.dorlero.android.lib.template.downloader.DownloadService;
import com.dorlero.android.lib.template.downloader.Downloadable;
import com.dorlero.android.lib.template.ingang.activity.DownloadManagerIngangActivity;
import com.dorlero.android.lib.template.ingang.domain.DatabaseManagerIngang;
import com.dorlero.android.lib.template.ingang.domain.entity.DaoSession;

import io.reactivex.Single;

public class DownloadServiceIngang extends DownloadService {
    private static final String TAG = "DownloadServiceIngang";

    @Override
    protected void initDatabaseManager() {
        mDatabaseManager = new DatabaseManagerIngang(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected PendingIntent createNotificationContentPendingIntent(){
        Intent intent = new Intent(this, DownloadManagerIngangActivity.class);
        intent.putExtra("EXTRA_KEY_PAGE", 1);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(DownloadManagerIngangActivity.class);
        stackBuilder.addNextIntent(intent);
        // The parent stack makes back navigation from the opened screen go up within the app.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent, and
        // FLAG_IMMUTABLE is required for pending intents on newer Android releases.
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected BinaryDownloadQueueEntryDownloader _createFileDownloader(BinaryDownloadQueueEntry entry) {
        LectureFileDownloaderBuilder builder = new LectureFileDownloaderBuilder(this, (DatabaseManagerIngang) mDatabaseManager);
        // The builder returns null when there is no login, no payment or no expiry date, and it
        // throws when the entry's lecture cannot be found.
        return builder.build(entry);
    }

    @Override
    public long insertOrReplace(Object entity) {
        return getIngangDaoSession().insertOrReplace(entity);
    }

    public Single<Downloadable> enqueueRx(VideoDownloadable downloadable, VideoQuality quality) {
        return downloadable.makeBinaryDownloadListRx(this, quality)
                .flatMap(entries -> _enqueueRx(downloadable, entries));
    }

    public DaoSession getIngangDaoSession() {
        return ((DatabaseManagerIngang) mDatabaseManager).getIngangDaoSession();
    }

    @Override
    public DatabaseManagerIngang getDatabaseManager() {
        return (DatabaseManagerIngang) mDatabaseManager;
    }
}
