/*
 * Drives the fullscreen toggle button in the parent's root view and reports each toggle to a
 * listener. The constructor flag gives the starting state. init reads that state once to pick the
 * button icon, then wires the click, which restarts the parent's hide timer before toggling.
 */
package com.dorlero.android.lib.doyacmediaplayer.ui

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView

import com.dorlero.android.lib.doyacmediaplayer.R

class FullscreenController(
    private val mParent: MediaUserInterface,
    private var mFullscreenActivated: Boolean,
    private val mToggleListener: FullscreenToggleListener
) {

    interface FullscreenToggleListener {
        fun onActivated()
        fun onDeactivated()
    }

    companion object {
        private const val TAG = "FullscreenController"
    }


    private var toggleButton: ImageView? = null

    init {
        toggleButton = mParent.root.findViewById(R.id.dmp_bottom_btn_fullscreen)

        adjustButtonImage()

        bindButton()
    }

    private fun bindButton() {
        toggleButton?.setOnClickListener {
            mParent.startHideTimer()

            toggleButton()
        }
    }

    /**
     * Calls the listener for the opposite of the current state, then flips the flag. For example,
     * a true flag calls onDeactivated and becomes false. Called directly, it does not restart the
     * hide timer.
     */
    fun toggleButton() {
        if(mFullscreenActivated) {
            mToggleListener.onDeactivated()

        } else {
            mToggleListener.onActivated()
        }

        mFullscreenActivated = !mFullscreenActivated
    }

    /**
     * Visibility changes are posted to the main looper, so these may be called from any thread and
     * take effect afterwards.
     */
    fun hideToggleButton() {
        Handler(Looper.getMainLooper()).post {
            toggleButton?.visibility = View.GONE
        }
    }

    fun showToggleButton() {
        Handler(Looper.getMainLooper()).post {
            toggleButton?.visibility = View.VISIBLE
        }
    }

    private fun adjustButtonImage() {
        val context = mParent.root.context
        if(mFullscreenActivated) {
            toggleButton?.setImageDrawable(context.resources.getDrawable(
                R.drawable.dmp_ic_fullscreen_cancel))
        } else {
            toggleButton?.setImageDrawable(context.resources.getDrawable(
                R.drawable.dmp_ic_fullscreen))
        }
    }
}
