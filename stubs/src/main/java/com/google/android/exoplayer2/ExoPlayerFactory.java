/*
 * Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.ExoPlayerFactory, which the served
 * ExoPlayer 2.14.2 no longer has. It hands on to 2.14.2's SimpleExoPlayer.Builder. A 2.9 player
 * only logged a warning when it was called from a thread other than its application thread, and
 * the callers rely on that, so the player made here does the same instead of throwing.
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {}

    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector) {
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
        player.setThrowsWhenUsingWrongThread(false);
        return player;
    }
}
