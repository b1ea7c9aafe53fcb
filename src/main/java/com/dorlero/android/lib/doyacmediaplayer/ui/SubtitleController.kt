/*
 * Manages the subtitle on/off button and the SubtitleView found in the parent's root view. init
 * shows the button's wrapper, sets the ON label with the INFO brand, and binds a click that swaps
 * the label and brand and then flips isActivated. The click changes only the button and the flag;
 * showing or hiding the SubtitleView takes separate calls. disable hides both the wrapper and the
 * subtitles.
 */
package com.dorlero.android.lib.doyacmediaplayer.ui

import android.view.View
import android.widget.LinearLayout

import com.beardedhen.androidbootstrap.BootstrapButton
import com.beardedhen.androidbootstrap.api.defaults.DefaultBootstrapBrand
import com.dorlero.android.lib.doyacmediaplayer.R
import com.google.android.exoplayer2.ui.SubtitleView

class SubtitleController (private val parent: MediaUserInterface) {
    companion object {
        private const val TAG = "SubtitleController"
    }

    private val layout: LinearLayout = parent.root.findViewById(R.id.dmp_bottom_btn_subtitle_toggle_wrapper)
    private val toggleButton: BootstrapButton = parent.root.findViewById(R.id.dmp_bottom_btn_subtitle_toggle)
    private val subtitleView: SubtitleView = parent.root.findViewById(R.id.subtitle_view)

    /**
     * Starts true to match the ON label set in init, and is flipped after each click updates the
     * label.
     */
    var isActivated = true

    init {
        layout.visibility = View.VISIBLE

        toggleButton.setText("자막 ON")
        toggleButton.setBootstrapBrand(DefaultBootstrapBrand.INFO)

        bindButton()
    }

    private fun bindButton() {
        toggleButton.setOnClickListener {
            if(isActivated) {
                toggleButton.setText("자막 OFF")
                toggleButton.setBootstrapBrand(DefaultBootstrapBrand.REGULAR)
            } else {
                toggleButton.setText("자막 ON")
                toggleButton.setBootstrapBrand(DefaultBootstrapBrand.INFO)
            }

            isActivated = !isActivated
        }
    }

    fun showSubtitle() {
        subtitleView.visibility = View.VISIBLE
    }

    fun hideSubtitle() {
        subtitleView.visibility = View.GONE
    }

    fun disable() {
        layout.visibility = View.GONE
        hideSubtitle()
    }
}
