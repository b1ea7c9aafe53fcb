/*
 * Fetches a course fresh from the server, enqueues it on the download service and, if requested,
 * enqueues its lectures too. downloadNonRx subscribes to downloadRx, which reads the video quality
 * from the request and passes it to enqueueRx. On success it starts the service; on failure it
 * logs and reports the error. Subclasses supply the CourseService used for the fetch.
 */
package com.dorlero.android.lib.template.ingang.downloader

import android.widget.Toast
import com.dorlero.android.lib.doyacmediaplayer.VideoQuality
import com.dorlero.android.lib.template.domain.service.GenericService
import com.dorlero.android.lib.template.downloader.DownloadRequest
import com.dorlero.android.lib.template.downloader.Downloadable
import com.dorlero.android.lib.template.ingang.domain.entity.Course
import com.dorlero.android.lib.template.ingang.domain.service.CourseService
import com.dorlero.android.lib.template.utils.AccountManager
import com.dorlero.libdoyacutils.UtilityFunctions
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

/**
 * 인강에서만 사용하는 downloader.
 */
abstract class CourseDownloader (downloadService: DownloadServiceIngang,
                                 request: DownloadRequest,
                                 disposables: Set<Disposable>
): IngangDownloader(downloadService, request, disposables) {
    /**
     * Read only when the fetched course arrives inside enqueueRx, so it must be set before the
     * returned Single is subscribed. When false, only the course itself is enqueued.
     */
    var isIncludeLectures = false

    override fun downloadRx(): Single<Downloadable> {
        // Assumes the request is a DownloadRequestIngang; a null quality is passed unchanged to
        // each lecture enqueue.
        val videoQuality = (request as DownloadRequestIngang).videoQuality
        return this.enqueueRx(videoQuality)
    }

    override fun downloadNonRx() {
        this.disposables + this.downloadRx().subscribe({
            this.downloadService.start()
        }, {
            it.message?.let { msg -> FirebaseCrashlytics.getInstance().log(msg)}

            // An unregistered-device error goes to its own handler, using the activity if present
            // and otherwise the service as context; when it is handled, the toast below is
            // skipped.
            if (UnregisteredDeviceErrorHandler(this.activity ?: this.downloadService).handle(it)) return@subscribe

            UtilityFunctions.showToast(this.downloadService, it.message, Toast.LENGTH_LONG)
        })
    }

    /**
     * 강의/자료들을 다운받기 위한 준비과정.
     */
    protected fun persistCourseRx(): Single<out Course> {
        // Always asks the server, keyed by the request's entity number and the current account's
        // user id.
        return this.courseService.fromWebWithDeviceCheck(
            this.request.entityNo, AccountManager(this.downloadService).userId())
    }

    protected abstract val courseService: CourseService

    @Deprecated("")
    protected fun persistCourse(callback: GenericService.LoadCallback<Course>) {
        // 무조건 서버에 접속해서 최신 정보를 확인하도록 한다.
        this.courseService.fromWebWithDeviceCheck(
            this.request.entityNo, AccountManager(this.downloadService).userId())
            .subscribe(object : SingleObserver<Course> {
                override fun onSubscribe(d: Disposable) { this@CourseDownloader.disposables + d }

                override fun onSuccess(course: Course) { callback.onSuccess(course) }

                override fun onError(e: Throwable) { callback.onFailure(e) }
            })
    }

    fun enqueueRx(videoQuality: VideoQuality?): Single<Downloadable> {
        return persistCourseRx().flatMap { course ->
            var result = when {
                // A course already in the queue is not enqueued again but passed on as it is, so
                // the lecture step still runs.
                !this.downloadService.isEnqueued(course) -> {
                    this.downloadService.enqueueRx(course)
                }
                // 만약 이미 큐에 있다면, 이후 로직을 수행하도록 넘어가도록 한다.
                else -> Single.just(course as Downloadable)
            }

            // LECTURE 정보를 추가해야 하는 경우, 이에 대한 로직을 추가하도록 한다.
            if (this.isIncludeLectures) {
                // Lecture enqueues are chained so that each starts only after the previous one
                // succeeds. The emitted value is the last lecture's Downloadable, or the course
                // when none are left. Example: containers [week title, L1, L2] and [L3] with L2
                // already queued give L1 then L3, emitting L3's result.
                result = result.flatMap {
                    var allTasks: Single<Downloadable>? = null
                    course.lectureContainers.forEach { container ->
                        val tasks = container.lectures
                            .filter { !it.isWeekTitle   // week title은 downloadable 이 아니므로 제외한다.
                                    && !this.downloadService.isEnqueued(it) } // 이미 큐에 있는 작업은 또 추가하지 않도록 한다.
                        // The filter above runs before any of these lectures are enqueued, so
                        // queue membership reflects the state when this step starts.
                        tasks.forEach { lecture ->
                            allTasks = allTasks?.flatMap {
                                (downloadService as DownloadServiceIngang)
                                    .enqueueRx(lecture, videoQuality)
                            } ?: (downloadService as DownloadServiceIngang)
                                .enqueueRx(lecture, videoQuality)
                        }
                    }
                    allTasks ?: Single.just(course as Downloadable)
                }
            }
            result
        }
    }

    companion object {
        private const val TAG = "CourseDownloader"
    }

}
