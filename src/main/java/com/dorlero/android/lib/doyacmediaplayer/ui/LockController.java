/*
 * Switches between a lock button in the bottom bar and a separate unlock button, keeping a locked
 * flag that callers read through isLocked. lock hides the controller, raises the flag, shows the
 * unlock button and starts the parent's hide timer. unlock clears the flag, hides the unlock
 * button and shows the controller again.
 */
package com.dorlero.android.lib.doyacmediaplayer.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorlero.android.lib.doyacmediaplayer.R;

/**
 * Locks the screen controls. While locked the controller stays hidden and a tap shows only the
 * unlock button, which MediaUserInterface hides again with its hide timer.
 */
public class LockController {
    private static final String TAG = "LockController";

    private MediaUserInterface mParent;
    private ImageView lockButton;
    private LinearLayout unlockButton;
    private boolean mLocked = false;

    public LockController(MediaUserInterface parent) {
        mParent = parent;

        init();
    }

    private void init() {
        View root = mParent.getRoot();

        lockButton = root.findViewById(R.id.dmp_bottom_btn_lock);
        unlockButton = root.findViewById(R.id.dmp_btn_unlock);

        lockButton.setVisibility(View.VISIBLE);
        // Starts unlocked, with only the lock button visible.
        unlockButton.setVisibility(View.GONE);

        bindButtons();
    }

    private void bindButtons() {
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lock();
            }
        });
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unlock();
            }
        });
    }

    public boolean isLocked() {
        return mLocked;
    }

    /**
     * The controller is hidden before the flag is set, because hide() leaves the controller alone
     * while locked.
     */
    public void lock() {
        mParent.hide();
        mLocked = true;
        showUnlockButton();
        mParent.startHideTimer();
    }

    public void unlock() {
        // The flag is cleared before mParent.show(), the reverse of the order in lock(), so show
        // runs in the unlocked state.
        mLocked = false;
        hideUnlockButton();
        mParent.show();
    }

    public void showUnlockButton() {
        // Visibility changes go through the main looper. When lock() is called on the main thread,
        // the button appears after lock() returns, with mLocked already true.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                unlockButton.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideUnlockButton() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                unlockButton.setVisibility(View.GONE);
            }
        });
    }
}
