/*
 * Connects the playback service's ExoPlayer to a SurfaceTexture for video and to a SubtitleView
 * for captions. prepare wraps the texture in a Surface for the player, styles the subtitle view,
 * and registers a TextOutput that forwards each batch of cues to that view. release detaches the
 * surface and the same TextOutput again. When the service's exoPlayer is null, both methods skip
 * every player call.
 */
package com.dorlero.android.lib.doyacmediaplayer

import android.graphics.Color
import android.graphics.SurfaceTexture
import android.view.Surface

import com.dorlero.libdoyacutils.DYLog
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.CaptionStyleCompat
import com.google.android.exoplayer2.text.TextOutput
import com.google.android.exoplayer2.ui.SubtitleView

class OutputManager(
    private val subtitleView: SubtitleView,
    private val playbackService: MediaPlaybackService
) {
    companion object {
        const val TAG = "ExoPlayerOutputManager"
    }

    /**
     * White text on a translucent black background, with a transparent window, no edge effect, a
     * white edge color and the default typeface.
     */
    private val captionStyle = CaptionStyleCompat(
        Color.WHITE,
        Color.parseColor("#66000000"),
        Color.TRANSPARENT,
        CaptionStyleCompat.EDGE_TYPE_NONE,
        Color.WHITE,
        null
    )

    private val textOutput = TextOutput { cues ->
        DYLog.e(TAG, "textOutput::cues ==>> $cues")
        subtitleView.onCues(cues)
    }

    fun prepare(surface: SurfaceTexture) {
        DYLog.e(TAG, "OutputManager::prepare called!!!")

        playbackService.exoPlayer?.setVideoSurface(Surface(surface))

        with (subtitleView) {
            setStyle(captionStyle)
            setBottomPaddingFraction(0.02F)
        }

        // The same textOutput instance is removed in release, so the two calls must keep sharing
        // this field.
        playbackService.exoPlayer?.addTextOutput(textOutput)
    }

    fun release() {
        DYLog.e(TAG, "OutputManager::release called!!!")
        with (playbackService.exoPlayer) {
            this?.setVideoSurface(null)
            this?.removeTextOutput(textOutput)
        }
    }
}
