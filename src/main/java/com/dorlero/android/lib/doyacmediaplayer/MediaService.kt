/*
 * A media browser service base that owns a MediaSessionCompat and drives it from a bound
 * MediaPlaybackService holding the ExoPlayer. onCreate binds to the playback service, registers
 * the noisy-audio receiver and builds the session; the connection callback then installs the
 * audio-focus and player listeners, the key and the subclass hooks, and starts the notification.
 * Audio-focus changes, unplugged headphones and player events are turned into calls on the session
 * callback. Player errors lead to toasts, a stop, or a re-prepare past the failed position,
 * counted against a retry limit. While playing, a one-second timer pushes the playing state to the
 * session and records positions on the callback.
 */
package com.dorlero.android.lib.doyacmediaplayer

import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import android.widget.Toast

import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver

import com.dorlero.android.lib.doyacmediaplayer.ui.MediaUserInterface
import com.dorlero.libdoyacutils.DYLog
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.upstream.HttpDataSource

import java.io.IOException
import java.util.Timer
import java.util.TimerTask

/**
 * Subclasses supply the session callback, the notification manager, the key and any extra
 * metadata.
 */
abstract class MediaService : MediaBrowserServiceCompat() {

    var mediaSession: MediaSessionCompat? = null
        private set
    var playbackService: MediaPlaybackService? = null
        private set
    private var mNotificationManager: MediaNotificationManager? = null
    /**
     * This initializer runs inside the base constructor, before any subclass property is
     * initialized, so createMediaSessionCallback must not depend on subclass fields.
     */
    protected var mMediaSessionCallback: MediaSessionCallback = createMediaSessionCallback()
    /**
     * Counts player errors since the last reset. A network error or giving up sets it back to 0.
     */
    protected var mRetryCount = 0
    private var onPlayingTimer: Timer? = null
    // Posts the timer's session updates; cancelling the timer removes those not yet run, so none
    // lands after a pause or a stop.
    private val onPlayingHandler = Handler(Looper.getMainLooper())
    /**
     * If extras are set before the notification manager exists, they are only stored here and are
     * not forwarded to it.
     */
    var extras: Bundle? = null
        set(extras) {
            DYLog.e(TAG, "setExtras() called! $extras")
            field = extras
            if (mNotificationManager != null) {
                mNotificationManager!!.setExtras(extras)
            }
        }

    /**
     * The order matters: listeners, the key and the injected hooks are set on the playback service
     * before the notification is started.
     */
    private val mPlaybackServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val serviceBinder = service as MediaPlaybackService.LocalBinder
            playbackService = serviceBinder.service
            playbackService!!.audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
                DYLog.d(TAG, "onAudioFocusChange() called!")

                if (playbackService == null) {
                    DYLog.e(TAG, "mPlaybackService is NULL!!!!")
                    return@OnAudioFocusChangeListener
                }

                // Regaining focus only restores full volume and does not resume playback. A
                // transient loss pauses through the callback. Ducking lowers the volume to 0.2. A
                // permanent loss pauses only if playback is running.
                when (focusChange) {
                    AudioManager.AUDIOFOCUS_GAIN -> {
                        DYLog.d(TAG, "AudioManager.AUDIOFOCUS_GAIN")
                        if (playbackService!!.exoPlayer != null) playbackService!!.exoPlayer!!.volume = 1.0f
                    }
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                        DYLog.d(TAG, "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT")
                        mMediaSessionCallback.onPause()
                    }
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                        DYLog.d(TAG, "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK")
                        if (playbackService!!.exoPlayer != null) playbackService!!.exoPlayer!!.volume = 0.2f
                    }
                    AudioManager.AUDIOFOCUS_LOSS -> {
                        DYLog.d(TAG, "AudioManager.AUDIOFOCUS_LOSS")
                        if (playbackService!!.isPlaying()) mMediaSessionCallback.onPause()
                    }
                }
            }
            playbackService!!.addExoPlayerEventListener(mExoPlayerEventListener)
            playbackService!!.key = getKey()
            injectSourceAuthorityChecker()
            injectSubtitleProvider()
            injectMediaHostProvider()
            injectPrepareInterceptor()
            registerPrepareErrorListener()

            // If creating the manager throws, the stack trace is printed and mNotificationManager
            // stays null.
            try {
                mNotificationManager = createMediaNotificationManager()
                if (mNotificationManager != null) {
                    mNotificationManager!!.startNotification()
                }
            } catch (e: RemoteException) {
                e.printStackTrace()
            }

        }

        // After a disconnect, the focus listener, the noisy receiver and setMetadata see null and
        // do nothing.
        override fun onServiceDisconnected(name: ComponentName) {
            playbackService = null
        }
    }

    /**
     * Fires on ACTION_AUDIO_BECOMING_NOISY and pauses only if something is playing.
     */
    private val mNoisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            DYLog.d(TAG, "mNoisyReceiver work!!!")
            if (playbackService != null && playbackService!!.isPlaying()) {
                mMediaSessionCallback.onPause()
            }
        }
    }

    private val mExoPlayerEventListener = object : Player.EventListener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            DYLog.e(TAG, "onPlayerStateChanged() called with playWhenReady: $playWhenReady, playbackState: $playbackState")
            // READY is when the player can report a duration, so metadata is refreshed then. ENDED
            // advances to the next item.
            when (playbackState) {
                Player.STATE_READY -> setMetadata()
                Player.STATE_ENDED -> mMediaSessionCallback.onSkipToNext()
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            super.onPlayerError(error)

            // 에러 정보
            val cause: Throwable? = error.cause
            // HTTP data-source failures are not retried: the user is told, playback stops and the
            // counter resets.
            if (cause != null && cause is HttpDataSource.HttpDataSourceException) {
                Toast.makeText(this@MediaService, "네트워크 장애로 인해 재생할 수 없습니다. 네트워크 환경을 확인하고 다시 시도해주세요.", Toast.LENGTH_LONG).show()
                mMediaSessionCallback.onStop()
                mRetryCount = 0
                return
            }

            error.cause?.printStackTrace(System.err)

            DYLog.e(TAG, "ExoPlayer ERROR!!!!!!!!!!!!!! type=${error.type}")
            if (error.type == ExoPlaybackException.TYPE_RENDERER) {
                DYLog.e(TAG, "ExoPlayer ERROR!!!!!!!!!!!!!! ====>>>> RENDERER_ERROR")
                DYLog.e(TAG, error.rendererException)
            }
            val errorMessage = if (error.message == null) "" else error.message!!
            DYLog.e(TAG, errorMessage)

            // The check runs before the increment. With the default limit of 2, errors seen at
            // counts 0, 1 and 2 are retried, and the fourth error (count 3 > 2) gives up,
            // broadcasts MediaService.ACTION_PREPARE_ERROR and stops.
            if (mRetryCount > getMaxRetryCount()) {
                // 최대 재시도 횟수를 넘기면 오류가 있다고 판단함
                Toast.makeText(this@MediaService, "미디어 파일에 오류가 있어서 재생할 수 없습니다.", Toast.LENGTH_LONG).show()

                // 재생 실패 알림
                sendBroadcast(Intent("MediaService.ACTION_PREPARE_ERROR"))

                mMediaSessionCallback.onStop()
                mRetryCount = 0
                return
            }

            // 마지막으로 정지한 시간 정보
            val id = playbackService!!.currentMediaUri
            val exoPlayer = playbackService!!.exoPlayer
            val currentTime = exoPlayer!!.currentPosition

            // TYPE_UNEXPECTED errors skip the re-prepare but still increment the counter.
            if (error.type != ExoPlaybackException.TYPE_UNEXPECTED) {
                val err = IOException("""
    미디어 파일에서 오류 발생! 발생위치: ${MediaUserInterface.durationToString(currentTime)}
    ${error.message}
""".trimIndent())

                Toast.makeText(this@MediaService.playbackService, "미디어 파일에서 오류가 발생하여 재시도합니다.", Toast.LENGTH_SHORT).show()

                // The errorTime entry goes only into the error report. The re-prepare below still
                // receives the original extras.
                val newExtra = Bundle(extras ?: Bundle.EMPTY)
                newExtra.putString("errorTime", MediaUserInterface.durationToString(currentTime))

                // 첫번째 리트라이나 오류 인 경우만 전송함
                if (mRetryCount == 0) mMediaSessionCallback.sendErrorToServer(err, newExtra)

                // Playback resumes 5000 ms past the failed position. For example, a failure at
                // 62,000 ms re-prepares at 67,000 ms, skipping the damaged spot.
                playbackService!!.prepare(id!!, extras, 5000 + currentTime)
            }

            mRetryCount++
        }
    }

    /**
     * The four inject hooks clear their slot by default. Subclasses override them to supply their
     * own objects; they run on each service connection.
     */
    protected open fun injectSourceAuthorityChecker() {
        playbackService?.sourceAuthorityChecker = null
    }

    protected open fun injectSubtitleProvider() {
        playbackService?.subtitleProvider = null
    }

    protected open fun injectMediaHostProvider() {
        playbackService?.mediaHostProvider = null
    }

    protected open fun injectPrepareInterceptor() {
        playbackService?.prepareInterceptor = null
    }

    /**
     * Binding is asynchronous, so playbackService stays null until onServiceConnected. Methods
     * called before then return early where they check for null.
     */
    override fun onCreate() {
        DYLog.d(TAG, "onCreate() called")
        super.onCreate()

        // 오디오 포커스 등을 처리하는 MediaPlaybackService에 바인드한다.
        val playbackIntent = Intent(this, MediaPlaybackService::class.java)
        bindService(playbackIntent, mPlaybackServiceConnection, Context.BIND_AUTO_CREATE)

        initNoisyReceiver()
        initMediaSession()
    }

    /**
     * Teardown runs in this order: release the player, give up focus, detach the listener and
     * unbind; then stop the notification, unregister the receiver added in onCreate and release
     * the session.
     */
    override fun onDestroy() {
        DYLog.e(TAG, "onDestroy() called!")

        // Release the player
        if (playbackService != null) {
            val exoPlayer = playbackService!!.exoPlayer
            if (exoPlayer != null) exoPlayer.release()

            playbackService!!.abandonAudioFocus()
            playbackService!!.removeExoPlayerEventListener(mExoPlayerEventListener)
            unbindService(mPlaybackServiceConnection)
            playbackService = null
        }

        mNotificationManager?.stopNotification()

        unregisterReceiver(mNoisyReceiver)

        if (mediaSession != null) {
            mediaSession?.isActive = false
            mediaSession?.setCallback(null)
            mediaSession?.release()
            mediaSession = null
        }

        super.onDestroy()
    }

    protected abstract fun createMediaSessionCallback(): MediaSessionCallback

    @Throws(RemoteException::class)
    protected abstract fun createMediaNotificationManager(): MediaNotificationManager

    /**
     * Number of retried errors allowed before giving up; see the comparison in onPlayerError.
     */
    protected open fun getMaxRetryCount(): Int {
        return 2
    }

    /**
     * Empty by default; called after the hooks on each service connection.
     */
    protected open fun registerPrepareErrorListener() {

    }

    /**
     * Returns without a change when the service or its player is missing.
     */
    fun setMetadata() {

        DYLog.e(TAG, "setMetadata() called")

        if (playbackService == null) return
        if (playbackService!!.exoPlayer == null) return

        val builder = MediaMetadataCompat.Builder()
        if (playbackService!!.currentMediaUri != null)
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, playbackService!!.currentMediaUri!!.toString())

        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, BitmapFactory.decodeResource(resources, R.drawable.icon))

        // mapMetadata runs before the duration is put, so the player's duration replaces any
        // duration the subclass sets.
        mapMetadata(builder)

        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, playbackService!!.exoPlayer!!.duration)

        mediaSession!!.setMetadata(builder.build())
    }

    /**
     * Lets subclasses add their own metadata to the builder.
     */
    protected abstract fun mapMetadata(builder: MediaMetadataCompat.Builder)

    /**
     * Does nothing without a session, service or player. The allowed actions depend on the state:
     * playing offers pause, any other state offers play.
     */
    fun setPlaybackState(state: Int) {

        DYLog.d(TAG, "setPlaybackState() called with state: $state")

        if (mediaSession == null || playbackService == null || playbackService!!.exoPlayer == null) return

        val builder = PlaybackStateCompat.Builder()
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            builder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PAUSE)
        } else {
            builder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PLAY)
        }

        val position = playbackService!!.exoPlayer!!.currentPosition
        builder.setState(state, position, playbackService!!.exoPlayer!!.playbackParameters.speed)
        // The same state is also kept in the companion so code outside the service can read the
        // last state. Two separate builds are made from the builder.
        playbackState = builder.build()
        mediaSession!!.setPlaybackState(builder.build())
        // Paused and playing states restart the notification so it reflects the new controls.
        if (state == PlaybackStateCompat.STATE_PAUSED || state == PlaybackStateCompat.STATE_PLAYING) {
            mNotificationManager!!.startNotification()
        }
    }

    /**
     * The task runs on the Timer's own thread, at once and then every 1000 ms. The session update
     * is posted to the main thread. lastMediaTime tracks the current position, and finalMediaTime
     * keeps the furthest position reached.
     */
    fun startOnPlayingTimer() {
        DYLog.d(TAG, "startOnPlayingTimer() called!")

        if (playbackService == null) return

        // Cancelling first keeps at most one timer running.
        cancelOnPlayingTimer()

        onPlayingTimer = Timer()
        onPlayingTimer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                onPlayingHandler.post { setPlaybackState(PlaybackStateCompat.STATE_PLAYING) }
                if (playbackService != null && playbackService!!.exoPlayer != null) {
                    mMediaSessionCallback.lastMediaTime = playbackService!!.exoPlayer!!.currentPosition
                    if (mMediaSessionCallback.lastMediaTime > mMediaSessionCallback.finalMediaTime) {
                        mMediaSessionCallback.finalMediaTime = mMediaSessionCallback.lastMediaTime
                    }
                }

            }
        }, 0, 1000)
    }

    /**
     * Also drops posted state updates that have not run yet.
     */
    fun cancelOnPlayingTimer() {
        DYLog.d(TAG, "cancelOnPlayingTimer() called!")

        if (onPlayingTimer != null) {
            onPlayingTimer!!.cancel()
            onPlayingTimer!!.purge()
            onPlayingTimer = null
            onPlayingHandler.removeCallbacksAndMessages(null)
        }
    }

    private fun initNoisyReceiver() {
        //Handles headphones coming unplugged
        val filter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        registerReceiver(mNoisyReceiver, filter)
    }

    /**
     * Media button events are routed to MediaButtonReceiver through an immutable PendingIntent.
     * The session token is published so browser clients can connect.
     */
    private fun initMediaSession() {
        val mediaButtonReceiver = ComponentName(applicationContext, MediaButtonReceiver::class.java)
        val mbrIntent = Intent(Intent.ACTION_MEDIA_BUTTON)
        mbrIntent.setClass(this, MediaButtonReceiver::class.java)
        val pi = PendingIntent.getBroadcast(this, 0, mbrIntent, PendingIntent.FLAG_IMMUTABLE)

        mediaSession = MediaSessionCompat(applicationContext, "DorleroMediaSession", mediaButtonReceiver, pi)

        mediaSession?.setCallback(mMediaSessionCallback)
        mediaSession?.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
        mediaSession?.setMediaButtonReceiver(pi)
        setSessionToken(mediaSession!!.sessionToken)
    }


    /**
     * Only this app's own package gets a root. Every other client receives null and is refused.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): MediaBrowserServiceCompat.BrowserRoot? {
        if (TextUtils.equals(clientPackageName, packageName)) {
            return MediaBrowserServiceCompat.BrowserRoot(getString(R.string.app_name), null)
        }
        return null
    }

    /**
     * There is no browsable content, so each load returns null.
     */
    override fun onLoadChildren(parentId: String, result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>) {
        result.sendResult(null)
    }

    /**
     * Media-button intents delivered to the service are passed to the session. START_STICKY asks
     * the system to recreate the service if it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        MediaButtonReceiver.handleIntent(mediaSession, intent)
        return Service.START_STICKY
    }

    protected abstract fun getKey(): String

    companion object {

        private const val TAG = "MediaService"

        /**
         * Last state built by setPlaybackState in any instance; it is not cleared on destroy.
         */
        var playbackState: PlaybackStateCompat? = null
            private set
    }


}
