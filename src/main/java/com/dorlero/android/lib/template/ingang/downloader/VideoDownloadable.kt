/*
 * Extends Downloadable so that a video can be expanded asynchronously into binary download queue
 * entries for a chosen quality.
 */
package com.dorlero.android.lib.template.ingang.downloader

import android.content.Context

import com.dorlero.android.lib.doyacmediaplayer.VideoQuality
import com.dorlero.android.lib.template.domain.entity.BinaryDownloadQueueEntry
import com.dorlero.android.lib.template.downloader.Downloadable

import io.reactivex.Single

interface VideoDownloadable : Downloadable {
    fun makeBinaryDownloadListRx(context: Context, videoQuality: VideoQuality): Single<List<BinaryDownloadQueueEntry>>

    class ValidateResult<T : VideoDownloadable> {
        // The list starts empty but the type is nullable, so readers must handle both empty and
        // null.
        var errorList:List<T>? = ArrayList()
        var downloadedCount = 0
    }
}
