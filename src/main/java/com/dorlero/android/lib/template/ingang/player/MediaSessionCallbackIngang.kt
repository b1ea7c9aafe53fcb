/*
 * Extends the media session callback with lecture behaviour. Lectures are resolved from the
 * service's extras through the database manager of MediaServiceIngang, so the service must be of
 * that type. Play reports and errors go to the web server through MediaWebServerUtility, and
 * stopping saves the last position. navigate moves to the previous or next playable lecture of the
 * same course and wraps round the list. While media plays, a timer checks every five seconds for a
 * running capturable app; when it finds one, it stops playback on the main thread and informs the
 * UI by broadcast and toast.
 */
package com.dorlero.android.lib.template.ingang.player

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import com.dorlero.android.lib.doyacmediaplayer.MediaPlaybackService
import com.dorlero.android.lib.doyacmediaplayer.MediaService
import com.dorlero.android.lib.doyacmediaplayer.MediaSessionCallback
import com.dorlero.android.lib.doyacmediaplayer.VideoQuality
import com.dorlero.android.lib.template.ingang.domain.DatabaseManagerIngang
import com.dorlero.android.lib.template.ingang.domain.entity.CapturableApp
import com.dorlero.android.lib.template.ingang.domain.entity.Course
import com.dorlero.android.lib.template.ingang.domain.entity.Lecture
import com.dorlero.android.lib.template.ingang.domain.entity.LectureContainer
import com.dorlero.android.lib.template.ingang.domain.entity.LectureLastPosition
import com.dorlero.android.lib.template.ingang.domain.service.LectureLastPositionService
import com.dorlero.android.lib.template.ingang.domain.utility.LectureUtility
import com.dorlero.android.lib.template.settings.AppSettings
import com.dorlero.libdoyacutils.ConnectionChecker
import com.dorlero.libdoyacutils.DYLegacyLog
import com.google.android.exoplayer2.util.Util

import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

/**
 * The constructor rejects a null service with !!. mCapturableAppWatcher holds at most one timer,
 * which start replaces and cancel clears.
 */
open class MediaSessionCallbackIngang(service: MediaService?) : MediaSessionCallback(service!!) {
    private var mCapturableAppWatcher: Timer? = null

    override val isStreamingAllowed: Boolean get() {
        return AppSettings.getSettings(service).isStreamingAllowed
    }

    /**
     * Only local URIs whose path ends in .dv skip the connection check; other local files still go
     * through checkConnection().
     */
    override fun isMediaAvailable(uri: Uri, extras: Bundle?): Boolean {
        if (Util.isLocalFileUri(uri)) {
            // downloaded videos can be played without a connection
            val isAppDownload: Boolean = uri!!.path!!.endsWith(".dv")
            if (isAppDownload) {
                return true
            }
        }
        return checkConnection()
    }

    override fun sendReportToServer(action: String) {
        DYLegacyLog.d(TAG, "sendReportToServer('" + action + "') fired!")
        val lecture: Lecture? = getLectureFromExtras()
        if (lecture == null) {
            DYLegacyLog.e(TAG, "Lecture 엔티티를 찾을 수 없습니다.")
            return
        }
        val reportData: Map<String, String> = makePlayReportData()
        val webServerUtility: MediaWebServerUtility =
            MediaWebServerUtility(service, studyId)
        // The report type follows mIsLocalMedia: ddp for local media and dsp otherwise.
        val reportType: String = if (mIsLocalMedia) "ddp" else "dsp"
        webServerUtility.sendReportToServer(lecture, action, reportType, reportData)
    }

    /**
     * updatePlayedTime() runs first so that mPlayedTime is current, and each value is divided by
     * 1000 before it is turned into a string.
     */
    protected fun makePlayReportData(): Map<String, String> {
        updatePlayedTime()
        val data: MutableMap<String, String> = HashMap()
        data.put("playedTime", ((mPlayedTime / 1000).toString() + ""))
        data.put("playedMediaTime", ((mPlayedMediaTime / 1000).toString() + ""))
        data.put("finalMediaTime", ((finalMediaTime / 1000).toString() + ""))
        data.put("lastMediaTime", ((lastMediaTime / 1000).toString() + ""))
        return data
    }

    override fun sendErrorToServer(e: Throwable, extras: Bundle?) {
        DYLegacyLog.d(TAG, "sendErrorToServer() fired!")
        val lecture: Lecture? = getLectureFromExtras(extras)
        if (lecture == null) {
            DYLegacyLog.e(TAG, "Lecture 엔티티를 찾을 수 없습니다.")
            return
        }

        // The error report sends no media URI when there is no playback service or no current URI.
        var currentMediaUri: String? = null
        if (service.playbackService != null
            && service.playbackService!!.currentMediaUri != null
        ) {
            currentMediaUri = service.playbackService!!.currentMediaUri.toString()
        }

        val webServerUtility: MediaWebServerUtility =
            MediaWebServerUtility(service, studyId)
        webServerUtility.sendErrorToServer(lecture, currentMediaUri, e, extras)
    }

    override fun updateDrm(extras: Bundle?) {
        LectureUtility.updateDrm(
            service,
            (service as MediaServiceIngang).databaseManager,
            getLectureFromExtras(extras)
        )
    }

    override fun onPlay() {
        super.onPlay()
        startCapturableAppWatcher()
    }

    /**
     * Cancelling the watcher here also stops it when onStop is reached from the watcher's own
     * posted task.
     */
    override fun onStop() {
        super.onStop()
        cancelCapturableAppWatcher()

        val lecture: Lecture? = getLectureFromExtras()
        if (lecture == null) {
            DYLegacyLog.e(TAG, "Lecture 엔티티를 찾을 수 없습니다.")
            return
        }

        // This local named service shadows the property, so the media service is reached through
        // this.service below.
        val service = LectureLastPositionService(
            (this.service as MediaServiceIngang).databaseManager
        )
        var lastPosition: LectureLastPosition? = service.getBy(lecture)
        // The position is saved only while a playback service exists. A new record is created for
        // the lecture when none is stored, then the player's duration and lastMediaTime are
        // written and addOrReplace saves it.
        if (this.service.playbackService != null) {
            if (lastPosition == null) {
                lastPosition = LectureLastPosition()
                lastPosition.setLectureNo(lecture.getNo())
            }
            lastPosition.setDuration(
                this.service.playbackService!!.exoPlayer!!.getDuration()
            )
            lastPosition.setPosition(lastMediaTime)
            service.addOrReplace(lastPosition)
        }
    }

    override fun detectQuality(mediaUri: Uri): VideoQuality? {
        var result: VideoQuality? = null
        val lecture: Lecture? = getLectureFromExtras()
        if (lecture == null) {
            return result
        }
        result = lecture.detectQuality(mediaUri)
        return result
    }

    private fun getLectureFromExtras(): Lecture? {
        return getLectureFromExtras(service.extras)
    }

    private fun getLectureFromExtras(extras: Bundle?): Lecture? {
        return LectureUtility.getLectureFromExtras(
            extras,
            (service as MediaServiceIngang).databaseManager
        )
    }

    override fun navigate(forward: Boolean) {
        DYLegacyLog.e(TAG, "navigate called!!!!!!!!!!!!!!")

        //1. extras에 담겨있는 객체 가져오기.
        val playbackService: MediaPlaybackService = service.playbackService!!
        if (playbackService.exoPlayer == null) {
            return
        }
        val extras: Bundle? = service.extras
        val currentLecture: Lecture? = getLectureFromExtras()
        if (currentLecture == null) {
            DYLegacyLog.e(TAG, "Lecture 엔티티를 찾을 수 없습니다.")
            return
        }

        //2. lecture container에서 재생 처리가 가능한 콘텐츠만 가져오기.
        val course: Course = currentLecture.getTransientCourse()
        // Week-title entries are dropped so that navigation lands only on real lectures, taken
        // from every container of the course.
        val lectures: List<Lecture> = extractPlayableLectures(course)

        //3. 현재 콘텐츠를 찾아서 인덱스 파악
        var nextLectureIndex: Int = 0
        for (lecture: Lecture in lectures) {
            if (lecture.getNo() == currentLecture.getNo()) {
                break
            }
            nextLectureIndex++
        }

        //4. 인덱스로 이전/다음 처리 및 예외 처리
        nextLectureIndex = nextLectureIndex + (if (forward) +1 else -1)
        if (nextLectureIndex < 0) {
            nextLectureIndex = lectures.size - 1
        }
        if (nextLectureIndex >= lectures.size) {
            nextLectureIndex = 0
        }
        val nextLecture: Lecture = lectures.get(nextLectureIndex)
        // The next lecture's id is written into the same extras bundle that getLectureFromExtras()
        // reads, keyed by the lecture's simple class name, so later calls resolve the new lecture.
        extras!!.putLong(nextLecture.javaClass.getSimpleName(), nextLecture.getEntityId()!!)

        //5. 다운로드 처리 및/또는 경우에 따라 quality 결정 및 적용하여 prepare 처리.
        val conn: ConnectionChecker = ConnectionChecker(
            service
        )
        val settings: AppSettings =
            AppSettings.getSettings(service)
        val manager: DatabaseManagerIngang =
            (service as MediaServiceIngang).databaseManager!!
        val isDownloaded: Boolean = LectureUtility.isDownloaded(nextLecture, manager)
        var nextMediaUri: Uri? = null
        var nextMediaQuality: VideoQuality? = null
        // The lecture can play when it is downloaded, on Wi-Fi, or on any connection when settings
        // allow streaming.
        if (isDownloaded || conn.isWifiConnected()
            || (conn.isConnected() && settings.isStreamingAllowed)
        ) {
            // The quality of the current URI is carried over, and when it cannot be detected the
            // lecture's default URI is used.
            nextMediaQuality =
                currentLecture.detectQuality(service.playbackService!!.currentMediaUri)
            DYLegacyLog.d(TAG, "current quality ===>>> " + nextMediaQuality)
            nextMediaUri = if (nextMediaQuality == null) {
                nextLecture.getVideoUri(service, manager)
            } else {
                nextLecture.getVideoUri(service, nextMediaQuality, manager)
            }
            _onPrepareFromUri(nextMediaUri, extras, false, null)

            // onPlay() here also restarts the capturable app watcher.
            if (service.playbackService!!.isPlaying()) {
                onPlay()
            }
        } else {
            Toast.makeText(
                service,
                "아직 다운로드되지 않아 재생할 수 없습니다. 네트워크에 연결한 후 다시 시도해주세요.",
                Toast.LENGTH_SHORT
            ).show()
            // Without a source the player is stopped, and the extras holding the new lecture are
            // put back so the metadata shows it. The UI then gets a prepare error broadcast.
            service.playbackService!!.stop()
            service.extras = extras
            service.setMetadata()
            val intent: Intent = Intent("MediaService.ACTION_PREPARE_ERROR")
            service.sendBroadcast(intent)
            onPause()
        }

        //6. UI단으로 Broadcast 전송
        val intent: Intent = Intent("MediaService.ACTION_NAVIGATE")
        intent.putExtra("navigate_entity_id", nextLecture.getEntityId()!!)
        if (nextMediaUri != null) {
            intent.putExtra("MediaService.EXTRA_MEDIA_URI", nextMediaUri)
        }
        if (nextMediaQuality != null) {
            intent.putExtra("MediaService.EXTRA_MEDIA_QUALITY", nextMediaQuality.name)
        }
        DYLegacyLog.e(TAG, "nextLecture.getEntityId()=" + nextLecture.getEntityId()!!)
        service.sendBroadcast(intent)
    }

    private fun extractPlayableLectures(course: Course): List<Lecture> {
        val result: MutableList<Lecture> = ArrayList()

        for (container: LectureContainer in course.getLectureContainers()) {
            for (lecture: Lecture in container.getLectures()) {
                if (lecture.isWeekTitle()) {
                    continue
                }
                result.add(lecture)
            }
        }
        return result
    }

    /**
     * This runs on the timer thread and returns when no capturable app is found, so polling goes
     * on.
     */
    private fun watchCapturableApp() {
        DYLegacyLog.d(TAG, "watchCapturableApp() called!!!")
        val capturableApp: CapturableApp? = (service as MediaServiceIngang).findCapturableAppRunning()
        if (capturableApp == null) {
            return
        }

        // The timer runs on its own thread, so what follows a find is posted to the main looper,
        // where the stopped service is also destroyed and its database closed.
        Handler(Looper.getMainLooper()).post(Runnable {
            // error playback state
            service.setPlaybackState(7)
            onStop()

            val intent: Intent = Intent("MediaService.ACTION_CAPTURABLE_APP_ERROR")
            intent.putExtra("packageName", capturableApp.getPackageName())
            intent.putExtra("appName", capturableApp.getAppName())
            service.sendBroadcast(intent)

            Toast.makeText(
                service as Context,
                "캡쳐 가능한 앱이 실행 중입니다. 해당 앱을 종료하셔야 정상적으로 실행됩니다.\n이름: " +
                        capturableApp.getAppName() + "\n패키지명: " + capturableApp.getPackageName(),
                Toast.LENGTH_LONG
            ).show()
        })
    }

    /**
     * Any previous timer is cancelled first so only one watcher runs. The first check comes 5000
     * ms after play and then every 5000 ms.
     */
    private fun startCapturableAppWatcher() {
        cancelCapturableAppWatcher()

        mCapturableAppWatcher = Timer()
        mCapturableAppWatcher!!.scheduleAtFixedRate(object : TimerTask() {
            public override fun run() {
                watchCapturableApp()
            }
        }, 5000, 5000)
    }

    /**
     * The field is set to null so that a later start creates a new timer and a repeated cancel
     * does nothing.
     */
    private fun cancelCapturableAppWatcher() {
        if (mCapturableAppWatcher != null) {
            mCapturableAppWatcher!!.cancel()
            mCapturableAppWatcher!!.purge()
            mCapturableAppWatcher = null
        }
    }

    companion object {
        protected const val TAG: String = "MediaSessionCallbackIngang"
    }
}
