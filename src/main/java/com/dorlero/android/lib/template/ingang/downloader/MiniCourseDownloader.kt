/*
 * Handles downloads for mini courses, reusing CourseDownloader's flow and supplying only a
 * MiniCourseService that reads and writes through the service's database manager.
 */
package com.dorlero.android.lib.template.ingang.downloader

import com.dorlero.android.lib.template.downloader.DownloadRequest
import com.dorlero.android.lib.template.ingang.domain.DatabaseManagerIngang
import com.dorlero.android.lib.template.ingang.domain.service.CourseService
import com.dorlero.android.lib.template.ingang.domain.service.MiniCourseService

import io.reactivex.disposables.Disposable

class MiniCourseDownloader(
    downloadService: DownloadServiceIngang, request: DownloadRequest, disposables: Set<Disposable>
) : CourseDownloader(
    downloadService, request, disposables
) {
    companion object {
        private val TAG = "MiniCourseDownloader"
    }


    /**
     * Because this is a getter, every read builds a new MiniCourseService, and the cast requires a
     * DatabaseManagerIngang.
     */
    override val courseService: CourseService get() {
        return MiniCourseService(downloadService.databaseManager as DatabaseManagerIngang)

    }
}
