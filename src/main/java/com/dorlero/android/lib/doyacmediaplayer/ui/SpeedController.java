/*
 * Builds the playback speed menu. The constructor picks the speed list, adding 5.0 when
 * allowFullSpeed is set, then shows the button and binds it to toggle the menu. makeMenuItems lays
 * the speeds out in rows of four, and each item changes the media manager's speed and relabels the
 * button. updateMenuButtonText reads the actual speed from the media controller's playback state.
 * Labels use one decimal place and an "x" suffix in the default locale.
 */
package com.dorlero.android.lib.doyacmediaplayer.ui;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlero.android.lib.doyacmediaplayer.R;
import com.dorlero.libdoyacutils.UtilityFunctions;

import java.util.Locale;

public class SpeedController {
    private static final String TAG = "SpeedController";

    private TextView menuButton;
    private LinearLayout menu;

    public TextView getMenuButton() {
        return menuButton;
    }

    public LinearLayout getMenu() {
        return menu;
    }

    private MediaUserInterface mParent;

    /**
     * Eight speeds by default; setSpeedValues replaces the array that the next makeMenuItems call
     * lays out.
     */
    private float[] speedValues = { 0.6f, 0.8f, 1.0f, 1.2f, 1.4f, 1.6f, 1.8f, 2.0f };

    public float[] getSpeedValues() {
        return speedValues;
    }

    public void setSpeedValues(final float[] speedValues) {
        this.speedValues = speedValues;
    }

    public SpeedController(MediaUserInterface parent, boolean allowFullSpeed) {
        mParent = parent;

        // Full speed appends 5.0, giving nine values and therefore three menu rows.
        if (allowFullSpeed) {
            speedValues = new float[] { 0.6f, 0.8f, 1.0f, 1.2f, 1.4f, 1.6f, 1.8f, 2.0f, 5.0f };
        }

        init();
    }

    private void init() {
        View root = mParent.getRoot();

        menuButton = root.findViewById(R.id.dmp_bottom_btn_speed_menu);
        menu = root.findViewById(R.id.dmp_bottom_speed_menu);

        menuButton.setVisibility(View.VISIBLE);
        bindMenuButton();
    }


    /**
     * Returns unchanged when there is no media manager or no playback state yet. E.g. speed 1.2
     * shows as "1.2 x", or "1,2 x" in a locale that uses a decimal comma.
     */
    public void updateMenuButtonText() {
        if (mParent.getMediaManager() == null) return;

        PlaybackStateCompat playbackState = mParent.getMediaManager().getMediaController().getPlaybackState();

        if (playbackState == null) return;

        float currentSpeed = playbackState.getPlaybackSpeed();
        String currentSpeedFormatted = String.format(Locale.getDefault(), "%1.1f x", currentSpeed);
        menuButton.setText(currentSpeedFormatted);
    }


    private void bindMenuButton() {
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu();
            }
        });
    }

    private void toggleMenu() {
        mParent.startHideTimer();

        if (menu.getVisibility() == View.VISIBLE)
            hideMenu();
        else
            showMenu();
    }

    public void showMenu() {
        mParent.hideAllMenuTooltip();
        menu.setVisibility(View.VISIBLE);
        menuButton.setTextColor(mParent.getRoot().getContext().getResources().getColor(R.color.colorAccent));
    }

    public void hideMenu() {
        menu.setVisibility(View.GONE);
        menuButton.setTextColor(Color.parseColor("#DDDDDD"));
    }

    public void makeMenuItems() {
        menu.removeAllViews();

        Context context = mParent.getRoot().getContext();

        // The number of rows is ceil(length/4): 8 values give 2 rows, and 9 give 3 rows with the
        // last holding only 5.0.
        for (int i = 0; i < Math.ceil(speedValues.length / 4.0f); i++) {
            LinearLayout layout = new LinearLayout(context);
            LinearLayout.LayoutParams layoutParmas = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(layoutParmas);

            int idx = i * 4;

            // Row i covers indexes 4i to 4i+3, cut short at the end of the array.
            for (int j = idx; j < speedValues.length && j < idx + 4; j++) {
                TextView view = new TextView(context);

                int height = UtilityFunctions.toPixel(context, TypedValue.COMPLEX_UNIT_DIP, 32.0f);
                int pad = UtilityFunctions.toPixel(context, TypedValue.COMPLEX_UNIT_DIP, 5.0f);

                LinearLayout.LayoutParams itemLayoutParmas = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, height);

                view.setLayoutParams(itemLayoutParmas);
                view.setPadding(pad, pad, pad, pad);
                view.setTextColor(Color.parseColor("#000000"));

                // Formatted once here and reused as the button label on click, so the menu item
                // and the button text match.
                final String str = String.format(Locale.getDefault(), "%1.1f x", speedValues[j]);
                view.setText(str);

                // Copies j into a final local so the listener captures this item's own index.
                final int k = j;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideMenu();
                        mParent.getMediaManager().changeSpeed(speedValues[k]);
                        menuButton.setText(str);
                    }
                });

                layout.addView(view);
            }

            menu.addView(layout);
        }
    }
}
