/*
 * Reacts to the system's download-complete broadcast, but only for downloads the given activity
 * tracks. The id is taken out of the activity's id set, its final status is read back from
 * DownloadManager, and a short toast reports success or failure. Removing the id first means a
 * repeated broadcast for the same download does nothing.
 */
package com.dorlero.android.lib.template.broadcastreceiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Toast;

import com.dorlero.android.lib.template.activity.GenericWebViewActivity;
import com.dorlero.libdoyacutils.DYLegacyLog;

/**
 * Tells the user how a download that the page started with downloadFile() ended. Other
 * downloads (the WebView's own download links) are left to the system notification.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {
    private static final String TAG = "DownloadCompleteReceiver";

    private final GenericWebViewActivity activity;

    public DownloadCompleteReceiver(GenericWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;

        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // Untracked ids return here, including the -1 default when the extra is missing. A tracked
        // id is dropped from the set at the same time, so it is never reported twice.
        if (!activity.getDownloadIds().remove(Long.valueOf(downloadId))) return;

        // Starts as failed, so a null cursor or a row that no longer exists is reported as a
        // failure.
        int status = DownloadManager.STATUS_FAILED;
        Cursor cursor = activity.getDownloadManager().query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            }
            cursor.close();
        }
        DYLegacyLog.e(TAG, "download " + downloadId + " status=" + status);

        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            Toast.makeText(activity, "파일 다운로드가 완료되었습니다.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, "파일 다운로드에 실패하였습니다.", Toast.LENGTH_SHORT).show();
        }
    }
}
