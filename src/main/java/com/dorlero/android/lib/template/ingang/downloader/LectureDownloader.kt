/*
 * Downloads a single lecture. It first fetches the lecture from the web with a device check, then
 * fetches its parent course and enqueues the course's own copy of that lecture on the download
 * service. It then hands off to a regular, mini or special course downloader, chosen from the
 * lecture's course type. All of these steps run inside one Single, so an exception thrown at any
 * step ends the chain as an error, such as an unknown course type or a lecture that is already
 * queued. downloadNonRx subscribes to that chain, starting the service on success or showing a
 * toast on failure.
 */
package com.dorlero.android.lib.template.ingang.downloader

import android.widget.Toast

import com.dorlero.android.lib.doyacmediaplayer.VideoQuality
import com.dorlero.android.lib.template.domain.service.GenericService
import com.dorlero.android.lib.template.downloader.DownloadFailException
import com.dorlero.android.lib.template.downloader.DownloadRequest
import com.dorlero.android.lib.template.downloader.Downloadable
import com.dorlero.android.lib.template.ingang.domain.DatabaseManagerIngang
import com.dorlero.android.lib.template.ingang.domain.entity.Course
import com.dorlero.android.lib.template.ingang.domain.entity.Lecture
import com.dorlero.android.lib.template.ingang.domain.entity.MiniCourse
import com.dorlero.android.lib.template.ingang.domain.entity.RegularCourse
import com.dorlero.android.lib.template.ingang.domain.entity.SpecialCourse
import com.dorlero.android.lib.template.ingang.domain.service.CourseService
import com.dorlero.android.lib.template.ingang.domain.service.LectureService
import com.dorlero.android.lib.template.ingang.domain.service.MiniCourseService
import com.dorlero.android.lib.template.ingang.domain.service.RegularCourseService
import com.dorlero.android.lib.template.ingang.domain.service.SpecialCourseService
import com.dorlero.android.lib.template.utils.AccountManager
import com.dorlero.libdoyacutils.DYLegacyLog
import com.dorlero.libdoyacutils.UtilityFunctions

import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

/**
 * mTypedPk is a course number with a type prefix, for example "rc123", and it is used for both the
 * lecture and the course lookups.
 */
class LectureDownloader(downloadService: DownloadServiceIngang,
                        request: DownloadRequest,
                        private val mTypedPk: String,
                        disposables: Set<out Disposable>) : IngangDownloader(downloadService, request, disposables) {


    companion object {
        private val TAG = "LectureDownloader"
    }

    /**
     * Enqueues the lecture, casts the emitted Downloadable back to Lecture, and then returns the
     * course downloader's result, so the final Downloadable comes from the course step.
     */
    override fun downloadRx(): Single<Downloadable> {
        return enqueueRx((request as DownloadRequestIngang).videoQuality)
                .flatMap { downloadCourseRx(it as Lecture) }
    }

    override fun downloadNonRx() {
        disposables + downloadRx()
                .subscribe({ downloadService.start() },
                        {
                            // The unregistered-device handler gets the first look at the error,
                            // using the service as its context when activity is null; only errors
                            // it does not handle reach the toast.
                            if (UnregisteredDeviceErrorHandler(activity ?: downloadService).handle(it)) return@subscribe
                            UtilityFunctions.showToast(downloadService, it.message, Toast.LENGTH_LONG)
                        })
    }

    private fun persistLectureRx(): Single<Lecture> {
        // The cast requires the service's database manager to be a DatabaseManagerIngang.
        return LectureService(downloadService.databaseManager as DatabaseManagerIngang)
                .fromWebByTypedPkWithDeviceCheck(request.entityNo, mTypedPk)
    }

    /**
     * This is the callback form of persistLectureRx, and it forwards success or failure unchanged.
     */
    @Deprecated("")
    private fun persistLecture(callback: GenericService.LoadCallback<Lecture>) {
        LectureService(downloadService.databaseManager as DatabaseManagerIngang)
                .fromWebByTypedPkWithDeviceCheck(request.entityNo, mTypedPk)
                .subscribe(object : SingleObserver<Lecture> {
                    override fun onSubscribe(d: Disposable) { disposables + d }
                    override fun onSuccess(lecture: Lecture) = run { callback.onSuccess(lecture) }
                    override fun onError(e: Throwable) = run { callback.onFailure(e) }
                })
    }

    private fun persistCourseRx(lecture: Lecture): Single<out Course> {
        val databaseManager = downloadService.databaseManager as DatabaseManagerIngang
        val courseService: CourseService

        // The lecture's courseType class picks the matching service, and any other class throws
        // inside the enclosing flatMap, so the Single fails.
        if (lecture.courseType == RegularCourse::class.java) {
            courseService = RegularCourseService(databaseManager)

        } else if (lecture.courseType == MiniCourse::class.java) {
            courseService = MiniCourseService(databaseManager)

        } else if (lecture.courseType == SpecialCourse::class.java) {
            courseService = SpecialCourseService(databaseManager)

        } else {
            throw IllegalStateException("persistCourse() cannot find matching course type!!!!")

        }

        // The current account's user id goes with the typed PK to fetch the course from the web.
        val userId = AccountManager(downloadService).userId()
        return courseService.fromWeb(mTypedPk, userId)
    }

    /**
     * Unlike persistCourseRx, an unknown course type here only logs and returns, so the callback
     * is never called.
     */
    @Deprecated("")
    private fun persistCourse(lecture: Lecture, callback: GenericService.LoadCallback<Course>) {
        val databaseManager = downloadService.databaseManager as DatabaseManagerIngang
        val courseService: CourseService
        if (lecture.courseType == RegularCourse::class.java) {
            courseService = RegularCourseService(databaseManager)

        } else if (lecture.courseType == MiniCourse::class.java) {
            courseService = MiniCourseService(databaseManager)

        } else if (lecture.courseType == SpecialCourse::class.java) {
            courseService = SpecialCourseService(databaseManager)

        } else {
            DYLegacyLog.e(TAG, "persistCourse() cannot find matching course type!!!!")
            return
        }

        val userId = AccountManager(downloadService).userId()
        courseService.fromWeb(mTypedPk, userId)
                .subscribe(object : SingleObserver<Course> {
                    override fun onSubscribe(d: Disposable) { disposables + d }
                    override fun onSuccess(course: Course) = run { callback.onSuccess(course) }
                    override fun onError(e: Throwable) = run { callback.onFailure(e) }
                })
    }

    private fun downloadCourseRx(lecture: Lecture): Single<Downloadable> {
        val downloader: CourseDownloader
        // the typed PK is the course number prefixed with its type code (rc/mc/sc)
        if (lecture.courseType == RegularCourse::class.java) {
            // Stripping the prefix turns "rc123" into "123", which toLong makes 123; if anything
            // non-numeric remains, toLong throws NumberFormatException and the chain fails.
            val req = DownloadRequestIngang("RegularCourse", mTypedPk.replace("rc", "").toLong())
            // The child downloader shares this downloader's disposables set.
            downloader = RegularCourseDownloader(downloadService as DownloadServiceIngang, req, disposables)

        } else if (lecture.courseType == MiniCourse::class.java) {
            val req = DownloadRequestIngang("MiniCourse", mTypedPk.replace("mc", "").toLong())
            downloader = MiniCourseDownloader(downloadService as DownloadServiceIngang, req, disposables)

        } else if (lecture.courseType == SpecialCourse::class.java) {
            val req = DownloadRequestIngang("SpecialCourse", mTypedPk.replace("sc", "").toLong())
            downloader = SpecialCourseDownloader(downloadService as DownloadServiceIngang, req, disposables)

        } else {
            throw IllegalStateException("유형에 해당하는 다운로더를 찾을 수 없음!")
        }

        return downloader.downloadRx()
    }

    /**
     * Chains the lecture fetch, the course fetch and the enqueue. The lecture is looked up again
     * inside the fetched course by entity id, and that course-owned instance is the one checked
     * and enqueued.
     */
    fun enqueueRx(videoQuality: VideoQuality?): Single<Downloadable> {
        return persistLectureRx().flatMap { lecture ->
            persistCourseRx(lecture).flatMap { course ->
                val realLecture = course.getLecture(lecture.getEntityId()!!)
                // A lecture that is already queued or finished fails the chain with its own
                // message instead of being queued twice.
                if (downloadService.isEnqueued(realLecture)) {
                    throw DownloadFailException(realLecture, "이미 완료되었거나 다운로드 대기 중입니다.")
                }

                (downloadService as DownloadServiceIngang).enqueueRx(realLecture, videoQuality)
            }
        }
    }
}
