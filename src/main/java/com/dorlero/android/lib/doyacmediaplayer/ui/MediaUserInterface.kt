/*
 * Binds a player layout's controls to a MediaManager and decides when those controls are visible.
 * The constructor looks up the views, wires the click, touch and seek listeners, tints the seek
 * bar and starts a 3000 ms auto-hide timer. Each user interaction restarts that timer, and when it
 * fires it hides the controller on the main thread. show and hide check an optional lock
 * controller first, then call onShown or onHidden, which refresh the display through update and
 * stop or restart the pop-user-id timer. Optional features stay off until an enable method stores
 * their controller in a nullable field, and every use of those fields is null-safe.
 */
package com.dorlero.android.lib.doyacmediaplayer.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.FragmentManager
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import com.dorlero.android.lib.doyacmediaplayer.MediaManager
import com.dorlero.android.lib.doyacmediaplayer.R
import com.dorlero.android.lib.doyacmediaplayer.VideoQuality
import com.dorlero.libdoyacutils.DYLog
import com.google.android.exoplayer2.util.Util

import java.util.Formatter
import java.util.Timer
import java.util.TimerTask

import kotlin.math.roundToInt

/**
 * Playback is never handled here: play, pause, next and every seek go through mediaManager, which
 * stays null until the caller sets it. Until then those actions silently do nothing.
 */
@Suppress("MemberVisibilityCanPrivate", "unused")
open class MediaUserInterface @JvmOverloads constructor(
    playerView: View,
    fullscreenPlayerActivityClass: Class<*>? = null
) {
    /**
     * The visibility of this wrapper is the only thing isShowing reads, so show and hide must
     * change it for toggle to pick the right branch.
     */
    private val controllerWrapper: View = playerView.findViewById(R.id.dmp_controller)
    private val loadingProgressBar: LinearLayout = playerView.findViewById(R.id.loading)
    val backButton: View = playerView.findViewById(R.id.dmp_top_btn_back)
    val playType: TextView = playerView.findViewById(R.id.dmp_top_play_type)
    val title: TextView = playerView.findViewById(R.id.dmp_top_title)
    private val playPauseWrapper: View = playerView.findViewById(R.id.dmp_center_play_pause_wrapper)
    private val playButton: View = playerView.findViewById(R.id.dmp_center_btn_play)
    private val pauseButton: View = playerView.findViewById(R.id.dmp_center_btn_pause)
    private val centeredRewindButton: View = playerView.findViewById(R.id.dmp_center_btn_rewind)
    private val centeredForwardButton: View = playerView.findViewById(R.id.dmp_center_btn_forward)
    /**
     * Built on first access rather than in init, so VolumeController receives a fully constructed
     * instance; showPlayPauseWrapper and hidePlayPauseWrapper(true) are the calls here that create
     * it.
     */
    val volumeController: VolumeController by lazy {
        VolumeController(this)
    }
    val seekBar: SeekBar = playerView.findViewById(R.id.dmp_bottom_seekbar)
    private val textViewCurrentPosition: TextView = playerView.findViewById(R.id.text_view_current_position)
    private val textViewDuration: TextView = playerView.findViewById(R.id.text_view_duration)
    private val rewindButton: View = playerView.findViewById(R.id.image_button_rewind)
    private val forwardButton: View = playerView.findViewById(R.id.image_button_forward)
    private val nextButton: View = playerView.findViewById(R.id.dmp_top_btn_next)
    internal val quickRewind: View = playerView.findViewById(R.id.quick_rewind)
    internal val quickForward: View = playerView.findViewById(R.id.quick_forward)
    val ivPlayerPoster: ImageView = playerView.findViewById(R.id.iv_player_poster)

    var mediaManager: MediaManager? = null
    var brightnessController: BrightnessController? = null
    var bookmarkController: BookmarkController? = null
    var qualityController: QualityController? = null
    var speedController: SpeedController? = null
    var subtitleController: SubtitleController? = null
    var lockController: LockController? = null
    var popUserIdController: PopUserIdController? = null
    var lastPositionSeeker: LastPositionSeeker? = null
    var partRepeatController: PartRepeatController? = null
    var videoLayoutController: VideoLayoutController? = null
    var fullscreenController: FullscreenController? = null
    /**
     * Set only by enablePopUserId and cleared by disablePopUserId; onHidden checks it before
     * restarting the pop timer.
     */
    private var mPopUserIdEnabled: Boolean = false

    /**
     * Holds at most one pending auto-hide task, because startHideTimer cancels the previous timer
     * before it creates a new one.
     */
    private var mHideTimer: Timer? = null

    val root: View = playerView

    init {
        bindEventListener()

        // MULTIPLY blends the accent colour into the progress drawable instead of replacing its
        // shape.
        seekBar.progressDrawable.setColorFilter(
            PorterDuffColorFilter(
                playerView.context.resources.getColor(R.color.colorAccent),
                PorterDuff.Mode.MULTIPLY
            )
        )
        // hide does not check whether the controller is visible, so this run sets it to GONE 3000
        // ms after construction unless an interaction restarts the timer first.
        startHideTimer()
    }

    fun isShowing(): Boolean {
        return controllerWrapper.visibility == View.VISIBLE
    }

    /**
     * When locked, only the unlock button appears and the timer is restarted; the later hide call
     * then removes just that button, so the full controller never shows while locked.
     */
    fun show() {
        DYLog.d(TAG, "show() called!")

        lockController?.let {
            if (it.isLocked()) {
                it.showUnlockButton()
                startHideTimer()
                return
            }
        }

        controllerWrapper.visibility = View.VISIBLE
        // Subtitles and the controller are never visible together; hide brings the subtitles back
        // only if the subtitle controller is activated.
        subtitleController?.hideSubtitle()
        onShown()
    }

    /**
     * When locked, this returns before onHidden, so the pop timer is not restarted and menus are
     * not closed.
     */
    fun hide() {
        DYLog.d(TAG, "hide() called!")
        lockController?.let {
            if (it.isLocked()) {
                it.hideUnlockButton()
                return
            }
        }
        controllerWrapper.visibility = View.GONE
        subtitleController?.let {
            if (it.isActivated) it.showSubtitle()
        }
        onHidden()
    }

    /**
     * Posted to the main looper so player callbacks on other threads can call it; the visibility
     * changes later, not before this method returns.
     */
    fun showLoading() {
        Handler(Looper.getMainLooper()).post {
            loadingProgressBar.visibility = View.VISIBLE
        }
    }

    fun hideLoading() {
        Handler(Looper.getMainLooper()).post {
            loadingProgressBar.visibility = View.GONE
        }
    }

    fun toggle() {
        if (isShowing()) hide() else show()
    }

    /**
     * Does nothing without a manager, without a media controller, or when the manager reports that
     * its media differs from the controller's. Position and duration are read inside the posted
     * block, so they reflect the moment it runs.
     */
    fun update() {
        DYLog.d(TAG, "update() called!")
        val mediaController = mediaManager?.mediaController ?: return
        val manager = mediaManager ?: return
        if (!manager.isSameMediaWithController()) return
        Handler(Looper.getMainLooper()).post {
            mediaController.metadata.apply {
                val mediaUri = Uri.parse(getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))
                // Only a local file URI whose path ends in .dv gets the first label and hides the
                // quality button; any other URI, including remote ones, gets the second label and
                // shows it.
                if (Util.isLocalFileUri(mediaUri) && mediaUri.path?.endsWith(".dv") == true) {
                    playType.text = "다운로드"
                    qualityController?.hideButton()
                } else {
                    playType.text = "스트리밍"
                    qualityController?.showButton()
                }
                title.text = getString(MediaMetadataCompat.METADATA_KEY_TITLE)

            }
            textViewCurrentPosition.text = durationToString(manager.currentPosition)
            textViewDuration.text = durationToString(manager.duration)
            val duration = manager.duration
            // Progress is a percentage: a position of 30000 in a duration of 120000 gives 0.25 *
            // 100 = 25. A zero duration shows 0 instead of dividing by zero.
            seekBar.progress = if (duration != 0L) ((manager.currentPosition.toFloat() / duration) * 100).roundToInt() else 0

            if (manager.isPlaying && manager.isSameMediaWithController()) {
                enablePauseButton()
            } else {
                enablePlayButton()
            }
            toggleCenteredSeekButton()
        }
    }

    /**
     * The centered seek buttons appear only while the manager is connected and playing the
     * controller's media; a null manager leaves their visibility unchanged.
     */
    fun toggleCenteredSeekButton() {
        Handler(Looper.getMainLooper()).post {
            mediaManager?.let { manager ->
                if (manager.isConnected && manager.isSameMediaWithController()) {
                    centeredRewindButton.visibility = View.VISIBLE
                    centeredForwardButton.visibility = View.VISIBLE
                } else {
                    centeredRewindButton.visibility = View.GONE
                    centeredForwardButton.visibility = View.GONE
                }
            }
        }
    }

    fun enablePlayButton() {
        Handler(Looper.getMainLooper()).post {
            pauseButton.visibility = View.GONE
            playButton.visibility = View.VISIBLE
        }
    }

    fun enablePauseButton() {
        Handler(Looper.getMainLooper()).post {
            playButton.visibility = View.GONE
            pauseButton.visibility = View.VISIBLE
        }
    }

    fun hidePoster() {
        Handler(Looper.getMainLooper()).post {
            ivPlayerPoster.visibility = View.GONE
        }
    }
    fun showPoster() {
        Handler(Looper.getMainLooper()).post {
            ivPlayerPoster.visibility = View.VISIBLE
        }
    }

    fun hideNextButton() {
        Handler(Looper.getMainLooper()).post {
            nextButton.visibility = View.GONE
        }
    }

    fun showNextButton() {
        Handler(Looper.getMainLooper()).post {
            nextButton.visibility = View.VISIBLE
        }
    }

    fun enableBackButton() {
        backButton.visibility = View.VISIBLE
    }

    fun disableBackButton() {
        backButton.visibility = View.GONE
    }

    /**
     * Replaces any earlier pop controller, and sets the flag that onHidden uses to decide whether
     * to start its timer.
     */
    fun enablePopUserId(userId: String?, windowManager: WindowManager) {
        popUserIdController = PopUserIdController(
            this,
            windowManager,
            userId
        )
        mPopUserIdEnabled = true
    }

    fun disablePopUserId() {
        popUserIdController = null
        mPopUserIdEnabled = false
    }

    fun enableBrightnessController(window: Window) {
        brightnessController = BrightnessController(this, window)
    }

    /**
     * toMutableList hands the controller a new list, so later changes to the caller's collection
     * do not reach it; null positions pass through as null.
     */
    fun enableBookmarkController(
        positions: Collection<Int>?,
        callback: BookmarkController.BookmarkCallback?
    ) {
        bookmarkController = BookmarkController(
            this,
            positions?.toMutableList(),
            callback
        )
    }

    fun enableQualityController(
        sources: Map<VideoQuality, Uri>?,
        callback: QualityController.QualitySelectCallback?
    ) {
        qualityController = QualityController(this,
            sources,
            callback
        )
    }

    fun enableSpeedController(allowFullSpeed: Boolean) {
        speedController = SpeedController(
            this,
            allowFullSpeed
        )
    }

    fun enableLastPositionSeeker(lastPosition: Long, fragmentManager: FragmentManager) {
        lastPositionSeeker = LastPositionSeeker(
            this,
            lastPosition,
            fragmentManager
        )
    }

    fun enablePartRepeatController() {
        partRepeatController = PartRepeatController(this)
    }

    /**
     * When the controller is already hidden, no later hide call will reveal subtitles, so they are
     * shown here straight away.
     */
    fun enableSubtitleController() {
        subtitleController = SubtitleController(this)
        if (!this.isShowing()) {
            subtitleController?.showSubtitle()
        }
    }

    /**
     * disable runs before the reference is dropped, so the controller can clean up while it is
     * still reachable.
     */
    fun disableSubtitleController() {
        subtitleController?.disable()
        subtitleController = null
    }

    fun enableLockController() {
        lockController = LockController(
            this)
    }

    fun enableVideoLayoutController(videoWidth: Int, videoHeight: Int) {
        videoLayoutController = VideoLayoutController(
            this,
            videoWidth,
            videoHeight
        )
    }

    fun enableFullscreenController(
        fullscreenActivated: Boolean,
        toggleListener: FullscreenController.FullscreenToggleListener
    ) {
        fullscreenController = FullscreenController(this, fullscreenActivated, toggleListener)
    }

    @Deprecated("")
    fun isPlaying(): Boolean {
        // Returns false when no manager is set.
        return mediaManager?.isPlaying ?: return false
    }

    @Deprecated("")
    fun seekTo(position: Long) {
        mediaManager?.seekTo(position)
    }

    @Deprecated("")
    fun getCurrentPosition(): Long {
        return mediaManager?.currentPosition ?: 0L
    }

    @Deprecated("")
    fun changeSpeed(speed: Float) {
        mediaManager?.changeSpeed(speed)
    }

    /**
     * Refreshes labels and buttons, restarts the auto-hide countdown, and hides the pop overlay
     * and cancels its timer while the controls are visible.
     */
    private fun onShown() {
        this.update()
        startHideTimer()
        popUserIdController?.hide()
        popUserIdController?.cancelPopTimer()
    }

    /**
     * Open so subclasses can add behaviour on hide. The pop timer restarts only if pop-user-id was
     * enabled, and any open bookmark, quality or speed menu is closed.
     */
    protected open fun onHidden() {
        if (mPopUserIdEnabled) {
            popUserIdController?.startPopTimer()
        }
        hideAllMenuTooltip()
    }

    /**
     * The play/pause group shares the center area with the brightness and volume wrappers, so
     * showing it hides them.
     */
    fun showPlayPauseWrapper() {
        playPauseWrapper.visibility = View.VISIBLE
        brightnessController?.brightnessWrapper?.visibility = View.GONE
        volumeController.volumeWrapper.visibility = View.GONE
    }

    /**
     * Pass true to hide the brightness and volume wrappers as well; false leaves them as they are,
     * for example while one of them is being shown.
     */
    fun hidePlayPauseWrapper(hideSiblings: Boolean) {
        playPauseWrapper.visibility = View.GONE
        if (hideSiblings) {
            brightnessController?.brightnessWrapper?.visibility = View.GONE
            volumeController.volumeWrapper.visibility = View.GONE
        }
    }

    private fun bindEventListener() {
        bindSeekBar()
        bindPlayButton()
        bindPauseButton()
        bindRewindButton()
        bindForwardButton()
        bindNextButton()
        bindQuickRewind()
        bindQuickForward()
    }

    private fun bindSeekBar() {
        seekBar.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress set by update() arrives with fromUser false and is ignored, so
                // refreshing the bar never triggers a seek.
                if (!fromUser) return
                val manager = mediaManager ?: return
                if (manager.duration == 0L) {
                    DYLog.e(TAG, "onProgressChanged() called when lastMediaMetadata is null!")
                    return
                }
                // This reverses update's percentage: progress 25 with a duration of 120000 gives
                // 120000 * 0.25 = 30000 ms.
                val position = (manager.duration * (progress * 0.01)).toLong()
                manager.seekTo(position)
            }

            // The auto-hide timer is suspended while the thumb is dragged and restarted when it is
            // released, so the controller cannot disappear mid-drag.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                cancelHideTimer()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                startHideTimer()
            }
        })
    }

    private fun bindPlayButton() {
        playButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                DYLog.d(TAG, "$this" + "playButton clicked!")
                mediaManager?.play()
                startHideTimer()
            }
        })
    }

    private fun bindPauseButton() {
        pauseButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                DYLog.d(TAG, "$this" + "pauseButton clicked!")
                mediaManager?.pause()
                startHideTimer()
            }
        })
    }

    /**
     * The bottom and centered rewind buttons share one listener, and each click seeks back 10000
     * ms and restarts the auto-hide countdown.
     */
    private fun bindRewindButton() {
        val onClickListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                DYLog.d(TAG, "$this" + "rewindButton clicked!")
                rewind(10000L)

                startHideTimer()
            }
        }
        rewindButton.setOnClickListener(onClickListener)
        centeredRewindButton.setOnClickListener(onClickListener)
    }

    /**
     * A zero duration is treated as media not yet ready. The target is clamped at 0: from 4000,
     * 4000 - 10000 = -6000, so it seeks to 0.
     */
    private fun rewind(time: Long) {
        val manager: MediaManager = mediaManager ?: return
        val duration = manager.duration
        if (duration == 0L) {
            DYLog.e(TAG, "미디어가 아직 준비되지 않았습니다. 이벤트: clickRewindButton")
            return
        }
        val position = manager.currentPosition - time
        manager.seekTo(if (position >= 0) position else 0)
    }

    /**
     * The target is clamped at the end: from 115000 in a 120000 duration, 125000 exceeds it, so it
     * seeks to 120000.
     */
    private fun forward(time: Long) {
        val manager: MediaManager = mediaManager ?: return
        if (manager.duration == 0L) {
            DYLog.e(TAG, "미디어가 아직 준비되지 않았습니다. 이벤트: clickForwardButton")
            return
        }
        var position = manager.currentPosition + time
        if (position <= manager.duration) {
            manager.seekTo(position)
        } else {
            manager.seekTo(manager.duration)
        }
    }

    private fun bindForwardButton() {
        val onClickListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                DYLog.d(TAG, "$this" + "forwardButton clicked!")
                forward(10000L)

                startHideTimer()
            }
        }
        forwardButton.setOnClickListener(onClickListener)
        centeredForwardButton.setOnClickListener(onClickListener)
    }

    private fun bindNextButton() {
        nextButton.setOnClickListener {
            mediaManager?.next()
            startHideTimer()
        }
    }

    /**
     * Each listener keeps its own GestureDetector, so tap state on the rewind and forward zones is
     * tracked separately.
     */
    private fun bindQuickRewind() {
        quickRewind.setOnTouchListener(object : View.OnTouchListener {
            var detectorForQuickRewind = GestureDetector(root.context, QuickNavButtonGestureListener(DIRECTION_PREVIOUS))

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                return detectorForQuickRewind.onTouchEvent(event)
            }
        })
    }

    private fun bindQuickForward() {
        quickForward.setOnTouchListener(object : View.OnTouchListener {
            var detectorForQuickForward = GestureDetector(root.context, QuickNavButtonGestureListener(DIRECTION_NEXT))

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                return detectorForQuickForward.onTouchEvent(event)
            }
        })
    }

    /**
     * Turns taps on the quick zones into actions: a confirmed single tap toggles the controller,
     * and a double tap seeks 10000 ms in mDirection.
     */
    private inner class QuickNavButtonGestureListener(private val mDirection: Int)
        : GestureDetector.SimpleOnGestureListener() {
        /**
         * Returning true from onDown keeps the detector receiving the rest of the gesture, which
         * tap and double-tap detection need.
         */
        override fun onDown(e: MotionEvent): Boolean { return true }

        /**
         * Fires only once the double-tap window has passed, so a double tap never also toggles the
         * controller.
         */
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            DYLog.v(TAG, "싱글 탭!!!!")
            toggle()
            return true
        }

        /**
         * While locked, double taps are consumed but do nothing. Otherwise the zone flashes to
         * full opacity over 100 ms, then fades back to 0 over 300 ms.
         */
        override fun onDoubleTap(e: MotionEvent): Boolean {
            lockController?.let {
                if (it.isLocked()) {
                    return true
                }
            }
            DYLog.v(TAG, "더블 탭!!!!")
            if (mDirection == DIRECTION_NEXT) {
                forward(10000L)
                quickForward.animate()
                    .alpha(1F)
                    .setDuration(100)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            // Clearing the listener stops the fade-out's own end from running this
                            // callback again.
                            quickForward.animate().alpha(0F).setDuration(300).setListener(null)
                        }
                    })
            } else {
                rewind(10000L)
                quickRewind.animate()
                    .alpha(1F)
                    .setDuration(100)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            quickRewind.animate().alpha(0F).setDuration(300).setListener(null)
                        }
                    })
            }
            return true
        }
    }

    fun hideAllMenuTooltip() {
        bookmarkController?.hideMenu()
        qualityController?.hideMenu()
        speedController?.hideMenu()
    }

    /**
     * java.util.Timer runs its task on a background thread, so the hide is posted to the main
     * looper. Because each call cancels the previous timer, hide fires 3000 ms after the most
     * recent call.
     */
    fun startHideTimer() {
        cancelHideTimer()
        mHideTimer = Timer()
        mHideTimer!!.schedule(object : TimerTask() {
            override fun run() {
                Handler(Looper.getMainLooper()).post {
                    this@MediaUserInterface.hide()
                }
            }
        }, HIDE_TIMER_DELAY)
    }

    /**
     * cancel stops the timer thread and purge drops its cancelled task; nulling the field lets the
     * next startHideTimer start fresh.
     */
    fun cancelHideTimer() {
        mHideTimer?.let {
            it.cancel()
            it.purge()
            mHideTimer = null
        }
    }

    /**
     * Stops the pop, part-repeat and auto-hide timers together, so none of them fires on these
     * views after the player is torn down.
     */
    fun cancelAllTimer() {
        popUserIdController?.cancelPopTimer()
        partRepeatController?.cancelTimer()
        cancelHideTimer()
    }

    companion object {
        private const val TAG = "MediaUserInterface"
        private const val HIDE_TIMER_DELAY: Long = 3000
        private const val DIRECTION_NEXT = 0
        private const val DIRECTION_PREVIOUS = 1

        /**
         * Splits milliseconds into parts: 3723000 gives 1 hour, 2 minutes, 3 seconds, shown as
         * "1:02:03". Under an hour the hours are dropped, so 65000 gives "01:05".
         */
        fun durationToString(mSec: Long): String {
            val formatBuilder = StringBuilder()
            val formatter = Formatter(formatBuilder)
            val seconds: Int = mSec.toInt() / 1000 % 60
            val minutes: Int = mSec.toInt() / 1000 / 60 % 60
            val hours: Int = mSec.toInt() / 1000 / 3600

            formatBuilder.setLength(0)
            return if (hours > 0) {
                formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
            } else {
                formatter.format("%02d:%02d", minutes, seconds).toString()
            }
        }
    }
}
