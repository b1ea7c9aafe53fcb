/*
 * Bridges media-session commands to a playback service and tracks per-session listening statistics
 * for reporting. A prepare resets the counters and issues a fresh study id; play starts the
 * player, the service and a repeating report timer; pause and stop fold elapsed wall-clock time
 * into played and media time, record the player position and send "update" or "finish". Speed and
 * media changes adjust the same counters, so time is credited at the rate that applied while it
 * passed. Subclasses supply the availability check, DRM setup, navigation, quality detection, the
 * streaming setting and the actual server reports.
 */
package com.dorlero.android.lib.doyacmediaplayer

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.AndroidRuntimeException
import android.view.KeyEvent
import android.widget.Toast

import com.dorlero.libdoyacutils.ConnectionChecker
import com.dorlero.libdoyacutils.DYLegacyLog
import com.dorlero.libdoyacutils.UtilityFunctions
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.util.Util

import java.io.UnsupportedEncodingException
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

abstract class MediaSessionCallback(var service: MediaService) : MediaSessionCompat.Callback() {

    /**
     * Identifier of the current listening session. It is replaced by refreshStudyId on every
     * prepare and media change, and only subclasses may set it.
     */
    var studyId: String? = null
        protected set

    /**
     * Multiplier applied to wall-clock time in updatePlayedTime. It is also sent to the player as
     * its speed.
     */
    protected var mPlaybackSpeed = 1f
    @JvmField
    protected var mIsLocalMedia: Boolean = false
    /**
     * Non-null only between startReporter and cancelReporter, that is, while playback runs.
     * _onPrepareFromUri uses this to decide whether a running session needs a "finish".
     */
    protected var mReporter: Timer? = null

    /**
     * Set by handlePrepareError and cleared on the next prepare. While it is set, onPlay does
     * nothing.
     */
    protected var mHasPrepareError: Boolean = false

    /**
     * Player position captured at the last pause or stop. finalMediaTime keeps the largest such
     * position reached in this session.
     */
    var lastMediaTime: Long = 0L
    var finalMediaTime: Long = 0L

    override fun onPrepareFromUri(uri: Uri, extras: Bundle) {
        DYLegacyLog.e(TAG, "onPrepareFromUri() called!")
        for (key in extras.keySet()) {
            DYLegacyLog.e(TAG, "onPrepareFromUri key ===>>> " + key)
        }
        // Session prepares always broadcast the default ACTION_PREPARE intent; subclasses can call
        // the helper below to suppress it or supply their own.
        _onPrepareFromUri(uri, extras, true, null)
    }

    /**
     * A false from isMediaAvailable, or a missing playback service, makes the whole prepare a
     * no-op, so existing counters and reports are left untouched.
     */
    protected fun _onPrepareFromUri(uri: Uri, extras: Bundle?, sendBroadcast: Boolean, broadcastIntent: Intent?) {
        if (!isMediaAvailable(uri, extras) || service.playbackService == null) return

        mHasPrepareError = false
        // A running reporter means the previous media was playing. Its "finish" is sent before
        // refreshStudyId, so that report still carries the old study id.
        if (mReporter != null) {
            cancelReporter()
            sendReportToServer("finish")
        }
        refreshStudyId(uri)

        service.extras = extras
        service.playbackService!!.prepare(uri, extras)

        // Each prepare starts a new session: played counters and positions restart from zero, and
        // the start mark is cleared until the first play.
        mPlayedTime = 0
        mPlayedMediaTime = 0
        finalMediaTime = 0
        lastMediaTime = 0
        mStartedTime = 0
        mIsLocalMedia = Util.isLocalFileUri(uri) && uri.path!!.endsWith(".dv")
        // Runs after prepare with the same extras.
        updateDrm(extras)


        if (sendBroadcast) {
            @Suppress("NAME_SHADOWING") var broadcastIntent: Intent? = broadcastIntent
            if (broadcastIntent == null) {
                broadcastIntent = Intent("MediaService.ACTION_PREPARE")
                broadcastIntent.putExtra("MediaService.EXTRA_MEDIA_URI", uri)
            }
            service.sendBroadcast(broadcastIntent)
            DYLegacyLog.e(TAG, "_onPrepareFromUri() called!!!! send broadcast!!!!!!!!!!!!!!")
        }
    }

    override fun onPlay() {
        DYLegacyLog.e(TAG, "onPlay() called!")
        if (mHasPrepareError) return

        // With no stored extras the connection is checked unconditionally; otherwise it is checked
        // only when the current media is not local. checkConnection stops playback itself when it
        // fails.
        if (service.extras == null && !checkConnection()) {
            return
        }

        val currentMediaUri = service.playbackService?.currentMediaUri
        if (currentMediaUri != null && !MediaPlaybackService.isLocalMedia(currentMediaUri) &&
                !checkConnection()) {
            return
        }

        val mediaUri = service.playbackService?.currentMediaUri
        // The one-time network bypass is consumed here, after the checks above have used it, once
        // a media URI exists.
        if (mediaUri != null && ALLOW_ONCE_IGNORE_NETWORK_SETTING) {
            ALLOW_ONCE_IGNORE_NETWORK_SETTING = false
        }

        // Without audio focus the session stays inactive and nothing is started or reported.
        if (!service.playbackService!!.successfullyRetrievedAudioFocus()) {
            UtilityFunctions.showToast(service, "통화 등 다른 오디오 장치 사용 중에는 재생할 수 없습니다.", Toast.LENGTH_LONG)
            return
        }

        val mediaSession = service.mediaSession!!
        mediaSession.isActive = true

        service.setPlaybackState(PlaybackStateCompat.STATE_PLAYING)
        service.playbackService!!.start()
        service.startOnPlayingTimer()
        // From Android O a background app must use startForegroundService to start a service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForegroundService(Intent(service, service.javaClass))
        } else {
            service.startService(Intent(service, service.javaClass))
        }

        DYLegacyLog.d(TAG, "mStartedTime when onPlay() call: $mStartedTime")
        // "start" is reported only while mStartedTime is still 0, meaning nothing has played since
        // the prepare.
        if (mStartedTime == 0L) {
            sendReportToServer("start")
        }
        // startReporter cancels any previous timer first, so repeated plays never stack timers.
        startReporter()
        // Setting the mark after the "start" check means only the first play after a prepare
        // reports "start". A resume after pause finds a non-zero mark left by updatePlayedTime.
        mStartedTime = Calendar.getInstance().timeInMillis
    }

    @JvmField
    protected var mPlayedTime: Long = 0
    @JvmField
    protected var mPlayedMediaTime: Long = 0
    protected var mStartedTime: Long = 0

    /**
     * Adds the time since the mark to both counters, then moves the mark to now, so calling it
     * twice in a row credits nothing the second time. Example: mark 10,000 ms, now 40,000 ms,
     * speed 1.5 gives 30,000 ms played and 45,000 ms of media time.
     */
    protected fun updatePlayedTime() {
        DYLegacyLog.v(TAG, "updatePlayedTime() called! when mPlayedTime=$mPlayedTime")
        val currentTime = Calendar.getInstance().timeInMillis
        DYLegacyLog.v(TAG, "currentTime=$currentTime")
        DYLegacyLog.v(TAG, "mStartedTime=$mStartedTime")
        // A zero mark means nothing has played since the prepare, so no time is credited.
        val playedTime = if (mStartedTime == 0L) 0 else currentTime - mStartedTime

        mPlayedTime += playedTime
        DYLegacyLog.v(TAG, "playedTime=$playedTime")
        DYLegacyLog.v(TAG, "(int) ((double) playedTime * (double) mPlaybackSpeed)=" + (playedTime.toDouble() * mPlaybackSpeed).toInt())
        DYLegacyLog.v(TAG, "mPlayedMediaTime=$mPlayedMediaTime")
        // media time advances by wall-clock time scaled by the playback speed
        mPlayedMediaTime += (playedTime.toDouble() * mPlaybackSpeed).toLong()

        mStartedTime = currentTime
    }

    override fun onPause() {
        DYLegacyLog.e(TAG, "onPause() called!")
        service.playbackService!!.pause()
        service.setPlaybackState(PlaybackStateCompat.STATE_PAUSED)
        service.cancelOnPlayingTimer()
        // Credits the time played up to the pause and leaves the mark at now. The next onPlay
        // resets the mark, so the paused interval is never counted.
        updatePlayedTime()
        lastMediaTime = service.playbackService!!.exoPlayer!!.contentPosition
        if (lastMediaTime > finalMediaTime) {
            finalMediaTime = lastMediaTime
        }
        sendReportToServer("update")
        // The reporter is stopped after the final "update", so no periodic reports arrive while
        // paused.
        cancelReporter()
    }

    override fun onStop() {
        DYLegacyLog.e(TAG, "onStop() called!")
        // Read before stop(), which would change the answer.
        val playing = service.playbackService?.isPlaying() == true
        service.playbackService?.let {
            if (it.exoPlayer != null) {
                service.playbackService!!.stop()
            }
        }
        service.setPlaybackState(PlaybackStateCompat.STATE_STOPPED)
        service.cancelOnPlayingTimer()
        // Time since a pause is not played: stopped from a pause, only the mark moves to now, so
        // the finish report adds nothing for it either.
        if (playing) updatePlayedTime() else if (mStartedTime != 0L) mStartedTime = Calendar.getInstance().timeInMillis
        service.playbackService?.let {
            if (it.exoPlayer != null) {
                lastMediaTime = service.playbackService!!.exoPlayer!!.contentPosition
                if (lastMediaTime > finalMediaTime) {
                    finalMediaTime = lastMediaTime
                }
            }
        }
        // The finish report below is sent after stopSelf, using the counters just updated.
        service.stopSelf()

        sendReportToServer("finish")
        cancelReporter()
    }

    override fun onSeekTo(pos: Long) {
        DYLegacyLog.e(TAG, "onSeekTo($pos) called!")
        DYLegacyLog.e(TAG, "mService.getPlaybackService().getCurrentMediaUri()=" + service.playbackService!!.currentMediaUri)
        // With no player there is nothing to seek, and the session state is left alone.
        if (service.playbackService!!.exoPlayer == null) return
        service.playbackService!!.exoPlayer!!.seekTo(pos)
        // The previously published state is republished, presumably so the session's position
        // updates. If none was published yet, the player decides between playing and paused.
        var state = service.mediaSession!!.controller.playbackState?.state
        if (state == null) {
            state = if (service.playbackService!!.isPlaying()) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
        }
        service.setPlaybackState(state)
    }

    override fun onSkipToPrevious() {
        DYLegacyLog.d(TAG, "onSkipToPrevious() called!")
        navigate(false)
    }

    override fun onSkipToNext() {
        DYLegacyLog.d(TAG, "onSkipToNext() called!")
        navigate(true)
    }

    override fun onCustomAction(action: String, extras: Bundle) {
        if (action == "USER_ACTION_SPEED_CHANGE") {
            changeSpeed(extras)
        } else if (action == "USER_ACTION_MEDIA_CHANGE") {
            DYLegacyLog.e(TAG, "USER_ACTION_MEDIA_CHANGE 이벤트 발생!")
            changeMediaUri(extras)
        }
    }

    /**
     * Only ACTION_UP triggers an action, so one press acts once. Any media-button intent carrying
     * a key event, including ACTION_DOWN, is consumed by returning true.
     */
    override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean {
        if (Intent.ACTION_MEDIA_BUTTON == mediaButtonEvent.action) {
            val event = mediaButtonEvent
                    .getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
            if (event != null) {
                val action = event.action
                DYLegacyLog.e(TAG, "event=$event")
                if (action == KeyEvent.ACTION_UP) {
                    when (event.keyCode) {
                        KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                            if (service.playbackService!!.isPlaying()) {
                                onPause()
                            } else {
                                onPlay()
                            }
                        }

                        KeyEvent.KEYCODE_MEDIA_PLAY -> onPlay()
                        KeyEvent.KEYCODE_MEDIA_PAUSE -> onPause()

                        KeyEvent.KEYCODE_MEDIA_NEXT -> onSkipToNext()
                        KeyEvent.KEYCODE_MEDIA_PREVIOUS -> onSkipToPrevious()
                        else -> {
                        }
                    }
                }
                return true
            }
        }
        return super.onMediaButtonEvent(mediaButtonEvent)
    }

    /**
     * Elapsed time is credited at the old speed before the speed changes. Example: 20 s played at
     * 1.0 adds 20,000 ms of media time before switching to 2.0.
     */
    private fun changeSpeed(extras: Bundle) {
        if (service.playbackService!!.isPlaying())
            updatePlayedTime()
        mPlaybackSpeed = extras.getFloat("speed", 1f)
        // The second argument keeps pitch at 1, so only the tempo changes.
        service.playbackService!!.exoPlayer!!.playbackParameters = PlaybackParameters(mPlaybackSpeed, 1f)
        var state = service.mediaSession!!.controller.playbackState?.state
        if (state == null) {
            state = if (service.playbackService!!.isPlaying()) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
        }
        service.setPlaybackState(state)
    }

    /**
     * Switches to another source of the same content at the current position. The old media's
     * session is finished and a new study id and counters begin.
     */
    private fun changeMediaUri(extras: Bundle) {
        val mediaUriString = extras.getString("mediaUri")
        if (mediaUriString == null) {
            DYLegacyLog.e(TAG, "USER_ACTION_MEDIA_CHANGE 이벤트 발생! 그러나 extras에서 mediaUri를 찾을 수 없음!!")
            return
        }

        updatePlayedTime()
        sendReportToServer("finish")
        val mediaUri = Uri.parse(mediaUriString)
        // Falls back to HD when the subclass cannot tell the quality.
        var newQuality: VideoQuality? = detectQuality(mediaUri)
        if (newQuality == null)
            newQuality = VideoQuality.HD
        val changeEvent = MediaPlaybackService.MediaChangeEvent(
                mediaUri, service.playbackService?.currentMediaUri, newQuality)
        refreshStudyId(mediaUri)
        mPlayedTime = 0
        mPlayedMediaTime = 0
        finalMediaTime = 0
        lastMediaTime = 0
        // The mark is set to now rather than 0, because playback continues without a new onPlay.
        // This also means no "start" is reported for the new media.
        mStartedTime = System.currentTimeMillis()
        mIsLocalMedia = Util.isLocalFileUri(mediaUri) && mediaUri.path!!.endsWith(".dv")
        val currentPosition = service.playbackService!!.exoPlayer!!.currentPosition
        // Passes the current position so the new source resumes where the old one was.
        service.playbackService!!.prepare(Uri.parse(mediaUriString), service.extras, currentPosition)
        // Observers receive the new URI, the previous URI and the quality.
        service.playbackService!!.mediaChangeSubject.onNext(changeEvent)
        service.playbackService!!.lastChangedQuality = newQuality!!
    }

    /**
     * The error flag is set before onStop so the "finish" report and any later onPlay see it.
     * Posting the toast to the main looper lets this be called from any thread.
     */
    fun handlePrepareError(e: Throwable, extras: Bundle?) {
        service.setPlaybackState(PlaybackStateCompat.STATE_ERROR)

        mHasPrepareError = true
        onStop()
        sendErrorToServer(e, extras)
        val broadcastIntent = Intent("MediaService.ACTION_PREPARE_ERROR")
        service.sendBroadcast(broadcastIntent)

        Handler(Looper.getMainLooper()).post {
            Toast.makeText(service, e.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Returns true when playback may proceed. On failure it stops playback, broadcasts
     * ACTION_PREPARE_ERROR and shows a toast. The one-time bypass flag skips every check.
     */
    protected fun checkConnection(): Boolean {
        if (ALLOW_ONCE_IGNORE_NETWORK_SETTING) {
            return true
        }
        DYLegacyLog.e(TAG, "checkConnection called! and mIsLocalMedia=$mIsLocalMedia")
        val checker = ConnectionChecker(service)
        if (!checker.isConnected() && !mIsLocalMedia) {
            DYLegacyLog.e(TAG, "네트워크 오류!!!!!!")
            Toast.makeText(service,
                    "네트워크에 연결되어 있지 않아 재생할 수 없습니다. 네트워크 연결을 확인해주세요.",
                    Toast.LENGTH_LONG).show()
            onStop()
            val broadcastIntent = Intent("MediaService.ACTION_PREPARE_ERROR")
            service.sendBroadcast(broadcastIntent)
            return false
        } else if (!checker.isWifiConnected() && !isStreamingAllowed) {
            DYLegacyLog.e(TAG, "네트워크 오류!!!!!!")
            Toast.makeText(service,
                    "와이파이가 아닌 경우 스트리밍 재생이 허용되어 있지 않습니다. " +
                            "와이파이 사용을 설정하거나 스트리밍 설정을 변경해주세요.", Toast.LENGTH_LONG).show()
            onStop()
            val broadcastIntent = Intent("MediaService.ACTION_PREPARE_ERROR")
            broadcastIntent.putExtra("reason", "NO_WIFI_CONNECTION")
            service.sendBroadcast(broadcastIntent)
            try {
                val intent = Intent(Intent.ACTION_VIEW,
                        Uri.parse(service.getString(R.string.applink_scheme) + "://setting"))
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                service.startActivity(intent)
            } catch (e: AndroidRuntimeException) {
                DYLegacyLog.e(TAG, e)
            }

            return false
        }
        return true
    }

    /**
     * TimerTask runs on the Timer's own thread, so sendReportToServer("update") may be called off
     * the main thread. The first update comes one REPORT_DELAY after play, then repeats at that
     * interval.
     */
    private fun startReporter() {
        cancelReporter()
        mReporter = Timer()
        mReporter!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                sendReportToServer("update")
            }
        }, REPORT_DELAY, REPORT_DELAY)
    }

    /**
     * purge drops cancelled tasks, and clearing the field marks the session as not running for
     * _onPrepareFromUri.
     */
    private fun cancelReporter() {
        if (mReporter != null) {
            mReporter!!.cancel()
            mReporter!!.purge()
            mReporter = null
        }
    }

    /**
     * Hashes the current millisecond time joined with the URI into a name-based UUID. The same URI
     * prepared at different moments therefore gets different ids.
     */
    private fun refreshStudyId(mediaUri: Uri) {
        studyId = "" + System.currentTimeMillis() + mediaUri

        try {
            studyId = UUID.nameUUIDFromBytes(studyId!!.toByteArray(charset("utf8"))).toString()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
    }

    /**
     * Returning false makes a prepare a no-op.
     */
    protected abstract fun isMediaAvailable(uri: Uri, extras: Bundle?): Boolean

    /**
     * Called by this class with "start", "update" and "finish", possibly from the timer thread.
     */
    protected abstract fun sendReportToServer(action: String)

    abstract fun sendErrorToServer(e: Throwable, extras: Bundle?)

    protected abstract fun navigate(forward: Boolean)

    /**
     * Consulted by checkConnection only when Wi-Fi is not connected.
     */
    protected abstract val isStreamingAllowed: Boolean

    protected abstract fun updateDrm(extras: Bundle?)

    protected abstract fun detectQuality(mediaUri: Uri): VideoQuality?

    companion object {
        protected const val TAG = "MediaSessionCallback"

        @JvmField
        var ALLOW_ONCE_IGNORE_NETWORK_SETTING: Boolean = false
        // Interval between periodic "update" reports, in milliseconds, as passed to
        // Timer.scheduleAtFixedRate.
        protected const val REPORT_DELAY: Long = 60000
    }
}
