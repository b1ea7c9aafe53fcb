package com.dorlero.android.lib.template.downloader

import android.content.Context
import com.dorlero.android.lib.template.domain.entity.BinaryDownloadQueueEntry
import io.reactivex.Single
import java.io.File

interface Downloadable {
    fun getDirectory(context: Context): File

    fun getTitle(): String

    // Builds the list of download queue entries for this item.
    fun makeBinaryDownloadListRx(context: Context): Single<List<BinaryDownloadQueueEntry>>
    /**
     * Nullable because an item may have no entity id, so callers must handle null.
     */
    fun getEntityId(): Long?
}
