package com.material.components.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Show/hide animations for the small action rows of a floating action button menu.
 */
public class ViewAnimation {

    private static final long DURATION = 200;

    /**
     * Puts the view into its hidden state, so the first showIn slides it up from there.
     */
    public static void initShowOut(final View v) {
        v.setVisibility(View.GONE);
        v.setTranslationY(v.getHeight());
        v.setAlpha(0f);
    }

    public static void showIn(final View v) {
        v.setVisibility(View.VISIBLE);
        v.setAlpha(0f);
        v.setTranslationY(v.getHeight());
        v.animate()
                .setDuration(DURATION)
                .translationY(0)
                .alpha(1f)
                // drops the listener a previous showOut left, which would hide the view again
                .setListener(null)
                .start();
    }

    public static void showOut(final View v) {
        v.setVisibility(View.VISIBLE);
        v.setAlpha(1f);
        v.setTranslationY(0);
        v.animate()
                .setDuration(DURATION)
                .translationY(v.getHeight())
                .alpha(0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        v.setVisibility(View.GONE);
                        super.onAnimationEnd(animation);
                    }
                })
                .start();
    }

    /**
     * Turns the button by 135 degrees (a "+" becomes an "x") or back, and returns the state asked
     * for.
     */
    public static boolean rotateFab(final View v, boolean rotate) {
        v.animate()
                .setDuration(DURATION)
                .rotation(rotate ? 135f : 0f)
                .start();
        return rotate;
    }
}
