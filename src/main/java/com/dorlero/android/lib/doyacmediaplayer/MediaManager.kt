/*
 * Controls playback of one media URI in a MediaBrowserServiceCompat service and mirrors the state
 * on a MediaUserInterface. Every user request passes through doUserAction. When there is no
 * connection, the request is stored and connect() is started.
 * DorleroConnectionCallback.onConnected then builds the MediaControllerCompat, prepares mediaUri
 * if the controller holds other media, seeks back to the position saved at the last disconnect and
 * replays the stored request. Instances must come from newInstance, because it sets the service
 * class that prepareMediaBrowser reads. DefaultMediaControllerCallback refreshes the UI and calls
 * disconnect() when playback stops or the controller's media stops matching mediaUri.
 */
package com.dorlero.android.lib.doyacmediaplayer

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.RemoteException
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.media.MediaBrowserServiceCompat

import com.dorlero.android.lib.doyacmediaplayer.ui.MediaUserInterface
import com.dorlero.libdoyacutils.DYLog

/**
 * The constructor is private, so newInstance is the only way to build one. The init block also
 * assigns this instance to userInterface.mediaManager.
 */
class MediaManager private constructor(
    val context: Context,
    var mediaUri: Uri,
    private val connectionCallback: MediaBrowserCompat.ConnectionCallback,
    var userInterface: MediaUserInterface
) {
    /**
     * Assigned only in newInstance. If prepareMediaBrowser ran before that assignment, reading the
     * field would throw UninitializedPropertyAccessException.
     */
    private lateinit var mMediaServiceClass: Class<out MediaBrowserServiceCompat>

    /**
     * Passed to prepareFromUri only when onConnected finds that the controller holds different
     * media.
     */
    var extras: Bundle? = null

    /**
     * Created once by prepareMediaBrowser and reused for every later connect/disconnect cycle,
     * including after release().
     */
    private var mMediaBrowser: MediaBrowserCompat? = null
    /**
     * Replaced on each onConnected. disconnect() does not clear it, so duration, currentPosition
     * and isPlaying keep reading the last controller after a disconnect.
     */
    var mediaController: MediaControllerCompat? = null
        private set
    /**
     * Taken from the controller in prepareMediaController. When it is null, doUserAction and
     * stop() silently drop their command.
     */
    private var mTransportControls: MediaControllerCompat.TransportControls? = null
    /**
     * Registered in prepareMediaController and unregistered in disconnect(). disconnect()
     * unregisters whatever this field holds at that moment, so assigning a new callback while
     * connected leaves the old one registered.
     */
    var mediaControllerCallback: MediaControllerCompat.Callback

    /**
     * Cleared only by onConnected, onConnectionFailed or a disconnect() that cancels the
     * connection. Until one of them runs, every connect() returns early.
     */
    private var mConnectCalled = false

    /**
     * These four fields hold the single request made while disconnected. A newer request
     * overwrites them, and onConnected replays them once and then clears them.
     */
    private var mLastUserAction: String? = null
    private var mLastUserActionPosition: Long? = null
    private var mLastUserActionSpeed: Float? = null
    private var mLastUserActionMediaUri: Uri? = null
    /**
     * Captured in disconnect() with the media it belongs to, so that the next onConnected can seek
     * back to where playback of that media was. It is used once.
     */
    private var mLastPlaybackState: PlaybackStateCompat? = null
    /**
     * Records the URI in use when mLastPlaybackState was captured, so the saved position is
     * applied only if onConnected finds the same media path.
     */
    private var mLastPlaybackMediaUri: Uri? = null

    /**
     * mediaControllerCallback has no initializer, so it must be assigned here. The default
     * callback needs this instance.
     */
    init {
        mediaControllerCallback = DefaultMediaControllerCallback(this)

        DYLog.e(TAG, "new MediaManager instance!!!! $this")
        userInterface.mediaManager = this
    }

    /**
     * False until prepareMediaBrowser has created the browser.
     */
    val isConnected: Boolean
        get() = mMediaBrowser?.isConnected ?: false

    /**
     * The connection is asynchronous: its outcome arrives later in DorleroConnectionCallback. The
     * UI is switched to the playing layout right away, before that outcome is known.
     */
    fun connect() {
        DYLog.e(TAG, "connect() called!")
        //if already connecting!.
        if (mConnectCalled) {
            DYLog.e(TAG, "이미 연결 시도 중입니다.")
            return
        }
        mConnectCalled = true

        prepareMediaBrowser()

        MediaManagerStorage.disconnectAll()

        // No controller exists after this call returns. Commands must wait for onConnected, which
        // is why doUserAction stores a request instead of sending it.
        mMediaBrowser?.connect()

        userInterface.hidePoster()
        userInterface.showNextButton()
        userInterface.fullscreenController?.showToggleButton()
    }

    /**
     * The UI reset below runs on every call, even when nothing was connected or connecting.
     */
    fun disconnect() {
        DYLog.e(TAG, "disconnect() called!")
        // A connection still in progress is cancelled too, or it would complete after a release.
        if (mMediaBrowser != null && (mMediaBrowser!!.isConnected || mConnectCalled)) {
            try {
                mMediaBrowser!!.disconnect()
            } catch (e: IllegalArgumentException) {
                DYLog.e(TAG, e)
            }
            mConnectCalled = false
        }
        userInterface.enablePlayButton()
        userInterface.toggleCenteredSeekButton()
        userInterface.hideNextButton()
        userInterface.showPoster()
        userInterface.fullscreenController?.hideToggleButton()
        // Each call overwrites the saved snapshot with the controller's current state, so repeated
        // disconnects keep the latest one.
        if (mediaController != null) {
            mLastPlaybackState = mediaController!!.playbackState
            mLastPlaybackMediaUri = mediaUri
            mediaController!!.unregisterCallback(mediaControllerCallback)
        }
    }

    /**
     * Only disconnects and cancels timers. The browser is kept, so a later connect() reuses it.
     */
    fun release() {
        disconnect()
        userInterface.cancelAllTimer()
    }

    /**
     * Like the next four actions, this goes through doUserAction, so calling it while disconnected
     * starts a connection and queues the action.
     */
    fun play() {
        doUserAction(USER_ACTION_PLAY, null, null, null)
    }

    fun pause() {
        doUserAction(USER_ACTION_PAUSE, null, null, null)
    }

    fun seekTo(position: Long) {
        doUserAction(USER_ACTION_SEEK_TO, position, null, null)
    }

    operator fun next() {
        doUserAction(USER_ACTION_NEXT, null, null, null)
    }

    fun changeSpeed(speed: Float) {
        doUserAction(USER_ACTION_SPEED_CHANGE, null, speed, null)
    }

    /**
     * The current position is stored alongside a queued request, but the MEDIA_CHANGE branch sends
     * only the URI.
     */
    fun changeMedia(mediaUri: Uri) {
        doUserAction(USER_ACTION_MEDIA_CHANGE, currentPosition, null, mediaUri)
    }

    /**
     * Unlike the other actions, this is neither queued nor a trigger for a connection when
     * disconnected.
     */
    fun stop() {
        if (isConnected) {
            mTransportControls?.stop()
        }
    }

    /**
     * Builds the browser once, with this class's callback and no root hints.
     */
    private fun prepareMediaBrowser() {
        if (mMediaBrowser != null) {
            return
        }

        //instantiate mediaBrowser from MediaBrowserCompat
        val componentName = ComponentName(context, mMediaServiceClass)
        mMediaBrowser = MediaBrowserCompat(
            context,
            componentName,
            DorleroConnectionCallback(),
            null
        )
    }

    /**
     * For MEDIA_CHANGE, the mediaUri field is updated before the connection check. Example: while
     * disconnected, changeMedia(B) sets mediaUri = B and queues the request. onConnected finds the
     * controller still on A and calls prepareFromUri(B). The replay then sends the custom action
     * with B.
     */
    private fun doUserAction(
        userAction: String,
        position: Long?,
        speed: Float?,
        mediaUri: Uri?
    ) {
        DYLog.e(TAG, "$this\tdoUserAction() called! with userAction:$userAction")
        if (userAction == USER_ACTION_MEDIA_CHANGE) {
            if (mediaUri != null) {
                this@MediaManager.mediaUri = mediaUri
            }
        }
        //if not connected!
        if (!isConnected) {
            DYLog.e(TAG, "$this\t연결되지 않음!!!")
            mLastUserAction = userAction
            mLastUserActionPosition = position
            mLastUserActionSpeed = speed
            mLastUserActionMediaUri = mediaUri
            connect()
            return
        }

        // A null argument for SEEK_TO, MEDIA_CHANGE or SPEED_CHANGE sends nothing.
        when (userAction) {
            USER_ACTION_PLAY -> {
                mTransportControls?.play()
            }
            USER_ACTION_PAUSE -> {
                mTransportControls?.pause()
            }
            USER_ACTION_SEEK_TO -> if (position != null) {
                mTransportControls?.seekTo(position)
            }
            USER_ACTION_NEXT -> {
                mTransportControls?.skipToNext()
            }
            USER_ACTION_MEDIA_CHANGE -> if (mediaUri != null) {
                // The service receives the new URI as a string under the key "mediaUri". The speed
                // branch below uses the float key "speed".
                val bundle = Bundle()
                bundle.putString("mediaUri", mediaUri.toString())
                mTransportControls?.sendCustomAction(USER_ACTION_MEDIA_CHANGE, bundle)
            }
            USER_ACTION_SPEED_CHANGE -> if (speed != null) {
                val params = Bundle()
                params.putFloat("speed", speed)
                mTransportControls?.sendCustomAction(USER_ACTION_SPEED_CHANGE, params)
            }
        }
    }

    //메니저에서 가지고 있는 미디어가 컨트롤러의 미디어와 동일한지 여부를 확인합니다.
    fun isSameMediaWithController(): Boolean {
        DYLog.d(TAG, "$this\tisSameMediaWithController() called!")
        if (mediaController == null) {
            DYLog.d(TAG, "$this\tisSameMediaWithController() return =========>>>>>>>> false >>>>>>>>>>>> 1")
            return false
        }
        val metadata = mediaController?.metadata
        if (metadata == null) {
            DYLog.d(TAG, "$this\tisSameMediaWithController###metadata=NULL")
            DYLog.d(TAG, "$this\tisSameMediaWithController() return =========>>>>>>>> false >>>>>>>>>>>> 2")
            return false
        }
        val sMediaUri = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)
        if (sMediaUri == null) {
            DYLog.d(TAG, "$this\tisSameMediaWithController() return =========>>>>>>>> false >>>>>>>>>>>> 3")
            return false
        }
        val isSameMediaPath = isSameMediaPath(Uri.parse(sMediaUri), mediaUri)
        if (!isSameMediaPath) {
            DYLog.d(TAG, "$this\tisSameMediaWithController() return =========>>>>>>>> false >>>>>>>>>>>> 4")
            DYLog.d(TAG, "$this\tsMediaUri=$sMediaUri")
            DYLog.d(TAG, "$this\tmediaUri=$mediaUri")
        }
        return isSameMediaPath
    }

    /**
     * Returns 0 when there is no controller or no playback state, even if metadata exists.
     * MediaMetadataCompat.getLong also yields 0 when the duration key is absent.
     */
    val duration: Long
        get() {
            if (mediaController == null) {
                DYLog.e(TAG, "mMediaController가 준비되지 않은 상태에서 getDuration() 호출")
                return 0
            }
            if (mediaController?.playbackState == null) {
                return 0
            }

            val metadata = mediaController?.metadata
            return if (metadata != null) {
                metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
            } else {
                0
            }
        }

    /**
     * Returns the position from the last PlaybackStateCompat the controller holds. It is not
     * advanced by the time elapsed since that update.
     */
    val currentPosition: Long
        get() {
            if (mediaController == null) {
                DYLog.e(TAG, "mMediaController가 준비되지 않은 상태에서 getCurrentPosition() 호출")
                return 0
            }
            if (mediaController?.playbackState == null) {
                return 0
            }
            return mediaController?.playbackState!!.position
        }

    /**
     * Also returns false when the controller is playing media whose path differs from mediaUri.
     */
    val isPlaying: Boolean
        get() {
            if (mediaController == null) {
                DYLog.e(TAG, "mMediaController가 준비되지 않은 상태에서 isPlaying() 호출")
                return false
            }
            if (mediaController?.playbackState == null) {
                return false
            }
            if (!isSameMediaWithController()) {
                return false
            }
            return if (mediaController?.playbackState == null) {
                false
            } else mediaController?.playbackState!!.state == PlaybackStateCompat.STATE_PLAYING
        }

    private inner class DorleroConnectionCallback : MediaBrowserCompat.ConnectionCallback() {
        /**
         * The steps run in a fixed order. The controller must exist first, because
         * isSameMediaWithController and duration read it. When no request is queued, the early
         * return also skips the position restore and leaves mLastPlaybackState in place.
         */
        override fun onConnected() {
            DYLog.e(TAG, "onConnected() called!")
            try {
                prepareMediaController()
                connectionCallback.onConnected()
                mConnectCalled = false
                if (mLastUserAction == null) return

                //미디어 소스가 달라졌으면 새로 준비한다.
                DYLog.e(TAG, "isSameMediaWithController() 호출!!!!!")
                if (!isSameMediaWithController()) {
                    DYLog.e(TAG, "NEW MEDIA URI FOUND!!!")
                    // Runs before the replay below, so a queued play applies to the newly prepared
                    // media.
                    mTransportControls?.prepareFromUri(mediaUri, extras)
                    userInterface.lastPositionSeeker?.showDialog()
                }
                //마지막으로 재생을 멈춘 지점 + 10초보다 지속시간이 더 길면, 그 지점으로 이동한다.
                if (mLastPlaybackState != null && isSameMediaPath(mLastPlaybackMediaUri, mediaUri)
                        && mLastPlaybackState!!.position + 10000 < duration) {
                    this@MediaManager.seekTo(mLastPlaybackState!!.position)
                }
                // Cleared so the saved position is used at most once.
                mLastPlaybackState = null

                //기존 유저 액션 처리!!!
                val lastUserAction = mLastUserAction
                if (lastUserAction != null) {
                    this@MediaManager.doUserAction(
                        lastUserAction,
                        mLastUserActionPosition,
                        mLastUserActionSpeed,
                        mLastUserActionMediaUri
                    )
                }
                mLastUserAction = null
                mLastUserActionPosition = null
                mLastUserActionSpeed = null
                mLastUserActionMediaUri = null
            } catch (e: RemoteException) {
                DYLog.e(TAG, "$this${e.message}", e)
            }
        }

        /**
         * Clears the flag so a later connect() can try again.
         */
        override fun onConnectionFailed() {
            super.onConnectionFailed()
            mConnectCalled = false
            connectionCallback.onConnectionFailed()
        }

        /**
         * The flag, controller and queued request are left unchanged.
         */
        override fun onConnectionSuspended() {
            super.onConnectionSuspended()
            connectionCallback.onConnectionSuspended()
        }

        /**
         * Returns without building a controller when the browser is not connected. Otherwise it
         * builds the controller from the session token, registers the callback and refreshes the
         * speed and quality menu labels.
         */
        @Throws(RemoteException::class)
        private fun prepareMediaController() {
            DYLog.d(TAG, "prepareMediaController() called!")
            if (!mMediaBrowser!!.isConnected) {
                DYLog.e(TAG, "아직 MediaBrowserCompat에 연결되지 않았습니다.")
                return
            }
            val mediaSessionToken = mMediaBrowser!!.sessionToken
            mediaController = MediaControllerCompat(context, mediaSessionToken)
            mediaController?.registerCallback(mediaControllerCallback)
            mTransportControls = mediaController?.transportControls
            userInterface.speedController?.updateMenuButtonText()
            userInterface.qualityController?.updateMenuButtonText()
        }
    }

    /**
     * Declared open, so a subclass can be assigned to mediaControllerCallback.
     */
    open class DefaultMediaControllerCallback(private val mediaManager: MediaManager) :
        MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            DYLog.d(TAG, "onPlaybackStateChanged() called! with state=$state")
            super.onPlaybackStateChanged(state)
            mediaManager.userInterface.update()

            // STATE_STOPPED triggers disconnect(), which saves the state and resets the UI. Every
            // other state only refreshes the UI.
            when (state.state) {
                PlaybackStateCompat.STATE_STOPPED -> {
                    mediaManager.disconnect()
                }
            }
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            DYLog.d(TAG, "onMetadataChanged() called!")
            super.onMetadataChanged(metadata)
            // When the controller switches to media whose path differs from mediaUri, this manager
            // disconnects before the UI refreshes.
            if (!mediaManager.isSameMediaWithController()) {
                mediaManager.disconnect()
            }
            mediaManager.userInterface.update()
        }
    }

    companion object {
        private const val TAG = "MediaManager"
        const val USER_ACTION_PLAY = "USER_ACTION_PLAY"
        const val USER_ACTION_PAUSE = "USER_ACTION_PAUSE"
        const val USER_ACTION_SEEK_TO = "USER_ACTION_SEEK_TO"
        const val USER_ACTION_NEXT = "USER_ACTION_NEXT"
        const val USER_ACTION_MEDIA_CHANGE = "USER_ACTION_MEDIA_CHANGE"
        const val USER_ACTION_SPEED_CHANGE = "USER_ACTION_SPEED_CHANGE"

        fun newInstance(
            context: Context,
            mediaUri: Uri,
            connectionCallback: MediaBrowserCompat.ConnectionCallback,
            userInterface: MediaUserInterface,
            mediaServiceClass: Class<out MediaBrowserServiceCompat>
        ): MediaManager {
            val mediaManager =
                MediaManager(context, mediaUri, connectionCallback, userInterface)
            // Must be set before any connect(), because prepareMediaBrowser reads it.
            mediaManager.mMediaServiceClass = mediaServiceClass
            MediaManagerStorage.store(mediaManager)
            userInterface.speedController?.makeMenuItems()
            userInterface.bookmarkController?.makeMenuItems()
            userInterface.qualityController?.makeMenuItems()

            return mediaManager
        }

        @SuppressLint("SdCardPath")
        private fun modifiedPath(path: String): String {
            return path.replaceFirst("g:/www", "SERVER3").replace("//", "/")
        }

        fun isSameMediaPath(mediaUri1: Uri?, mediaUri2: Uri?): Boolean {
            val path1 = mediaUri1?.path?.let { modifiedPath(it) }
            val path2 = mediaUri2?.path?.let { modifiedPath(it) }
            return path1 == path2
        }
    }
}
