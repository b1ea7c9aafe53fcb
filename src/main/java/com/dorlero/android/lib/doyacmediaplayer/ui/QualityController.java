/*
 * Builds the video quality menu from a map of quality to media URI. The button is always shown,
 * but it opens the menu only when more than one source exists. makeMenuItems fills the menu with
 * one row per available quality. Tapping a row hides the menu, labels the button with the
 * quality's short name and asks the parent's media manager to switch to that URI.
 * updateMenuButtonText instead derives the label from whichever source URI equals the one now
 * playing.
 */
package com.dorlero.android.lib.doyacmediaplayer.ui;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlero.android.lib.doyacmediaplayer.R;
import com.dorlero.android.lib.doyacmediaplayer.VideoQuality;
import com.dorlero.libdoyacutils.DorleroLogger;
import com.dorlero.libdoyacutils.UtilityFunctions;

import java.util.Map;

public class QualityController {

    private static final String TAG = "QualityController";

    private TextView menuButton;
    private LinearLayout menu;
    /**
     * Keyed by quality. Values are compared to the media manager's current URI with equals, so the
     * label lookup succeeds only when the playing URI equals one stored here.
     */
    private Map<VideoQuality, Uri> mSources;

    public TextView getMenuButton() {
        return menuButton;
    }

    public LinearLayout getMenu() {
        return menu;
    }

    private MediaUserInterface mParent;
    private QualitySelectCallback mCallback;

    public interface QualitySelectCallback {
        Uri onSelect(VideoQuality videoQuality);
    }

    public QualityController(MediaUserInterface parent, Map<VideoQuality, Uri> sources, QualitySelectCallback callback) {
        mParent = parent;
        mSources = sources;
        mCallback = callback;

        init();
    }

    private void init() {
        View root = mParent.getRoot();

        menuButton = root.findViewById(R.id.dmp_bottom_btn_quality_menu);
        menu = root.findViewById(R.id.dmp_bottom_quality_menu);

        menuButton.setVisibility(View.VISIBLE);

        for(Map.Entry<VideoQuality, Uri> entry : mSources.entrySet()) {
            DorleroLogger.d(TAG, "entry.value=" + entry.getValue());
        }

        // With zero or one source no click listener is set, so the button acts as a plain label.
        if (mSources.size() > 1) {
            bindMenuButton();
        }
    }

    /**
     * Returns unchanged when there is no media manager yet or no source matches. The setText is
     * posted to the main thread, and break stops at the first match if two qualities share a URI.
     */
    public void updateMenuButtonText() {
        if (mParent.getMediaManager() == null) return;

        for (final Map.Entry<VideoQuality, Uri> entry : mSources.entrySet()) {
            if (entry.getValue().equals(mParent.getMediaManager().getMediaUri())) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        menuButton.setText(entry.getKey().getShortName());
                    }
                });

                break;
            }
        }
    }

    private void bindMenuButton() {
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu();
            }
        });
    }


    /**
     * Restarts the parent's hide timer so the bar doesn't auto-hide while a choice is being made.
     */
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
        // The accent color marks the button as open; hideMenu restores light gray #DDDDDD.
        menuButton.setTextColor(mParent.getRoot().getContext().getResources().getColor(R.color.colorAccent));
    }

    public void hideMenu() {
        menu.setVisibility(View.GONE);
        menuButton.setTextColor(Color.parseColor("#DDDDDD"));
    }

    public void showButton() {
        menuButton.setVisibility(View.VISIBLE);
    }

    public void hideButton() {
        menuButton.setVisibility(View.GONE);
    }


    /**
     * Rebuilds the menu from scratch; removeAllViews keeps repeated calls from adding duplicate
     * rows.
     */
    public void makeMenuItems() {
        menu.removeAllViews();

        Context context = mParent.getRoot().getContext();

        // Iterating the enum rather than the map fixes the row order to the enum's declaration
        // order, whatever order the map returns.
        for (final VideoQuality quality : VideoQuality.values()) {
            if (!mSources.containsKey(quality)) continue;

            TextView view = new TextView(context);

            // A row height of 32dp and padding of 5dp are converted to pixels for the current
            // display density.
            int height = UtilityFunctions.toPixel(context, TypedValue.COMPLEX_UNIT_DIP, 32.0f);
            int pad = UtilityFunctions.toPixel(context, TypedValue.COMPLEX_UNIT_DIP, 5.0f);

            LinearLayout.LayoutParams layoutParmas = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, height);

            view.setLayoutParams(layoutParmas);
            view.setPadding(pad, pad, pad, pad);
            view.setTextColor(Color.parseColor("#000000"));
            view.setText(quality.getFullName());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideMenu();

                    // The label is set directly here rather than waiting for updateMenuButtonText.
                    menuButton.setText(quality.getShortName());

                    mParent.getMediaManager().changeMedia(mSources.get(quality));
                }
            });

            menu.addView(view);
        }
    }
}
