package com.dorlero.android.lib.doyacmediaplayer.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture listener for the touch panels on the controller (volume, brightness). A tap toggles the
 * controller as a tap on the video does; what a scroll changes is left to the subclass.
 */
public abstract class ControlPanelGestureListener extends GestureDetector.SimpleOnGestureListener {

    protected MediaUserInterface mParent;

    public ControlPanelGestureListener(MediaUserInterface parent) {
        mParent = parent;
    }

    /**
     * Returning true from onDown is what makes GestureDetector deliver the scroll that follows.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        mParent.toggle();
        return true;
    }

    @Override
    public abstract boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
}
