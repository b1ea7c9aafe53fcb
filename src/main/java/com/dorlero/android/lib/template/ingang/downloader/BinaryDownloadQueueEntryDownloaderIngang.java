/*
 * Supplies a queue-entry downloader that can carry video metadata. with() stores the context and
 * metadata, and from() then binds an entry and picks the file downloader for it. An entry that
 * needs encryption gets a VideoDownloader built from the stored metadata. All other entries get a
 * plain FileDownloader, and so does any entry when no metadata was given.
 */
package com.dorlero.android.lib.template.ingang.downloader;

import android.content.Context;

import com.dorlero.android.lib.doyacmediaplayer.DorleroVideoMetadata;
import com.dorlero.android.lib.template.domain.entity.BinaryDownloadQueueEntry;
import com.dorlero.android.lib.template.downloader.BinaryDownloadQueueEntryDownloader;
import com.dorlero.android.lib.template.downloader.FileDownloader;

public class BinaryDownloadQueueEntryDownloaderIngang extends BinaryDownloadQueueEntryDownloader {

    private DorleroVideoMetadata mMetadata;

    public static BinaryDownloadQueueEntryDownloader with(Context context, DorleroVideoMetadata metadata) {
        BinaryDownloadQueueEntryDownloaderIngang instance = new BinaryDownloadQueueEntryDownloaderIngang();
        instance.mContext = context;
        instance.mMetadata = metadata;
        return instance;
    }

    @Override
    public BinaryDownloadQueueEntryDownloader from(BinaryDownloadQueueEntry entry) {
        if(entry.isCryptorRequired() && mMetadata != null){
            mFileDownloader = VideoDownloader.with(mContext, mMetadata);
        }
        else{
            mFileDownloader = FileDownloader.with(mContext);
        }
        mEntry = entry;
        return this;
    }
}
