/*
 * Manages a sorted list of bookmark positions in whole seconds and renders it into a drop-down
 * under a button found in the parent's root view. Adding, removing and clicking go first to the
 * optional BookmarkCallback. Only when the callback returns false does the controller change
 * mBookmarks, rebuild the rows with makeMenuItems, or, for a click, seek the parent's
 * MediaManager. The constructor binds the button but builds no rows, so makeMenuItems has to be
 * called before the menu shows any items.
 */
package com.dorlero.android.lib.doyacmediaplayer.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlero.android.lib.doyacmediaplayer.MediaManager;
import com.dorlero.android.lib.doyacmediaplayer.R;
import com.dorlero.libdoyacutils.UtilityFunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the bookmark button and its drop-down menu: an item that bookmarks the current position,
 * then one row per bookmark that seeks there or removes it. Positions are in seconds.
 */
public class BookmarkController {

    private static final String TAG = "BookmarkController";

    private ImageView menuButton;
    private LinearLayout menu;
    /**
     * This is the caller's list itself, not a copy, so sorting, adding and removing here change it
     * in place.
     */
    private List<Integer> mBookmarks;

    public ImageView getMenuButton() {
        return menuButton;
    }

    public LinearLayout getMenu() {
        return menu;
    }

    private MediaUserInterface mParent;
    private BookmarkCallback mCallback;

    /**
     * Each method returns true when the callback has handled the event itself. On false the
     * controller goes on: it adds or removes the bookmark in its menu, or seeks to it.
     */
    public interface BookmarkCallback {
        boolean onAdd(int position);

        boolean onRemove(int position);

        boolean onClick(int position);
    }

    public BookmarkController(MediaUserInterface parent, List<Integer> bookmarks, BookmarkCallback callback) {
        mParent = parent;
        // A null list becomes an empty one, so later calls need no null checks.
        mBookmarks = bookmarks == null ? new ArrayList<Integer>() : bookmarks;
        mCallback = callback;

        Collections.sort(mBookmarks);

        init();
    }

    private void init() {
        View root = mParent.getRoot();

        menuButton = root.findViewById(R.id.dmp_bottom_btn_bookmark_menu);
        menu = root.findViewById(R.id.dmp_bottom_bookmark_menu);

        menuButton.setVisibility(View.VISIBLE);

        bindMenuButton();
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
        // The parent's other menus and tooltips are hidden first. The button is tinted with
        // colorAccent while the menu is open, and hideMenu clears the tint.
        mParent.hideAllMenuTooltip();
        menu.setVisibility(View.VISIBLE);
        menuButton.setColorFilter(mParent.getRoot().getContext().getResources().getColor(R.color.colorAccent));
    }

    public void hideMenu() {
        menu.setVisibility(View.GONE);
        menuButton.clearColorFilter();
    }

    /**
     * Rebuilds all items on each call, bookmarks in ascending order.
     */
    public void makeMenuItems() {
        // Clearing first lets this be called after every change without duplicating rows.
        menu.removeAllViews();

        Context context = mParent.getRoot().getContext();

        TextView addView = makeItemView(context, "+ 현재 위치 북마크");
        addView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add();
            }
        });
        menu.addView(addView);

        // Each row's listeners capture that row's position value, not an index.
        for (final Integer position : mBookmarks) {
            LinearLayout row = new LinearLayout(context);
            row.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Seconds become milliseconds for formatting, and the long literal keeps the product
            // in long. For example, 95 becomes 95000 ms.
            TextView positionView = makeItemView(context, MediaUserInterface.Companion.durationToString(position * 1000L));
            positionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    click(position);
                }
            });
            row.addView(positionView);

            TextView removeView = makeItemView(context, "삭제");
            removeView.setTextColor(Color.parseColor("#D32F2F"));
            removeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    remove(position);
                }
            });
            row.addView(removeView);

            menu.addView(row);
        }
    }

    private TextView makeItemView(Context context, String text) {
        TextView view = new TextView(context);

        // Rows are 32 dp high with 5 dp padding, converted to pixels for the current density.
        int height = UtilityFunctions.toPixel(context, TypedValue.COMPLEX_UNIT_DIP, 32.0f);
        int pad = UtilityFunctions.toPixel(context, TypedValue.COMPLEX_UNIT_DIP, 5.0f);

        LinearLayout.LayoutParams layoutParmas = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, height);

        view.setLayoutParams(layoutParmas);
        view.setPadding(pad, pad, pad, pad);
        view.setTextColor(Color.parseColor("#000000"));
        view.setText(text);
        return view;
    }

    private void add() {
        mParent.startHideTimer();
        MediaManager manager = mParent.getMediaManager();
        // Nothing is playing yet when the duration is unknown.
        if (manager == null || manager.getDuration() == 0L) return;

        Context context = mParent.getRoot().getContext();
        // Milliseconds are truncated to seconds, so 95,999 ms gives 95. Two adds within the same
        // second therefore map to one position.
        int position = (int) (manager.getCurrentPosition() / 1000);
        // The duplicate check runs before the callback, so the callback never sees a position
        // already in the list.
        if (mBookmarks.contains(position)) {
            Toast.makeText(context, "이미 북마크한 위치입니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        // A callback returning true leaves the list and the rows as they are.
        if (mCallback != null && mCallback.onAdd(position)) return;

        mBookmarks.add(position);
        // Re-sorting keeps the ascending order the rows are built in.
        Collections.sort(mBookmarks);
        makeMenuItems();
        Toast.makeText(context, "북마크 추가: " + MediaUserInterface.Companion.durationToString(position * 1000L), Toast.LENGTH_SHORT).show();
    }

    private void remove(int position) {
        mParent.startHideTimer();
        if (mCallback != null && mCallback.onRemove(position)) return;

        // Boxing picks remove(Object), which deletes the value; remove(int) would treat the
        // position as an index.
        mBookmarks.remove(Integer.valueOf(position));
        makeMenuItems();
    }

    private void click(int position) {
        // The menu closes even when the callback handles the click.
        hideMenu();
        if (mCallback != null && mCallback.onClick(position)) return;

        MediaManager manager = mParent.getMediaManager();
        if (manager != null) {
            // Bookmarks are in seconds and seekTo takes milliseconds, so 95 seeks to 95000.
            manager.seekTo(position * 1000L);
        }
    }
}
