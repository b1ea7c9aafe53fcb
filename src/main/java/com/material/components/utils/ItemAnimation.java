package com.material.components.utils;

import android.view.View;

/**
 * Entry animations for list rows.
 */
public class ItemAnimation {

    /* animation types */
    private static final int BOTTOM_UP = 1;

    private static final long DURATION = 150;

    /**
     * Animates a row as it appears. A position of 0 or more staggers the start by that many steps;
     * -1 starts at once. Type 1 slides the row up while it fades in, any other type only fades.
     */
    public static void animate(View view, int position, int type) {
        long delay = position < 0 ? 0 : position * (DURATION / 2);
        view.setAlpha(0f);
        if (type == BOTTOM_UP) {
            view.setTranslationY(view.getResources().getDisplayMetrics().density * 80);
            view.animate()
                    .translationY(0)
                    .alpha(1f)
                    .setStartDelay(delay)
                    .setDuration(DURATION * 2)
                    .start();
        } else {
            view.animate()
                    .alpha(1f)
                    .setStartDelay(delay)
                    .setDuration(DURATION * 2)
                    .start();
        }
    }
}
