/*
 * Turns vertical drags on the brightness panel into a level from 1 to MAX_LEVEL, written to this
 * window's screenBrightness. The panel's touch listener cancels the parent's hide timer and feeds
 * every event to a GestureDetectorCompat. Its listener adds up vertical distance, changes the
 * level per 35 px step and shows the number in brightnessWrapper. When the finger lifts, a
 * one-second Timer brings back the play/pause wrapper and restarts the parent's hide timer.
 */
package com.dorlero.android.lib.doyacmediaplayer.ui;

import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import com.dorlero.android.lib.doyacmediaplayer.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Brightness Controller: vertical drags on the brightness panel change the brightness of the
 * player window only, not the system setting.
 */

@SuppressWarnings("unused")
public class BrightnessController {
  private static final String TAG = BrightnessController.class.getSimpleName(); //log tag
  /**
   * Level n maps to screenBrightness n/15, so 15 is full brightness and 1 is about 0.067.
   */
  private static final int MAX_LEVEL = 15;

  private MediaUserInterface mParent;
  private Window mWindow;
  private View brightnessControlPanel;
  private View brightnessWrapper;
  private ImageView brightnessImage;
  private TextView brightnessText;
  private GestureDetectorCompat mBrightnessPanelGestureDetector;
  private Timer mHideBrightnessWrapperTimer;

  private GestureDetector.OnGestureListener mOnBrightnessPanelGestureListener;

  public View getBrightnessControlPanel() {
    return brightnessControlPanel;
  }

  public View getBrightnessWrapper() {
    return brightnessWrapper;
  }

  public TextView getBrightnessText() {
    return brightnessText;
  }

  public ImageView getBrightnessImage() {
    return brightnessImage;
  }

  public BrightnessController(MediaUserInterface parent, Window window) {
    mParent = parent;
    mWindow = window;
    init();
  }

  private void init() {
    View root = mParent.getRoot();
    mOnBrightnessPanelGestureListener = new ControlPanelGestureListener(mParent) {
      // This lives in the listener, not in one gesture, so leftover distance under 35 px carries
      // into the next drag.
      private int mDistanceYSum = 0;

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2,
                              float distanceX, float distanceY) {
        /* ignore scrolls that move more along the X-axis than along the Y-axis */
        if (Math.abs(distanceX) > Math.abs(distanceY)) {
          return true;
        }
        // distanceY is positive when the finger moves up, so dragging up raises the level.
        mDistanceYSum += distanceY;
        // One level per 35 px, as on the volume panel.
        if (Math.abs(mDistanceYSum) < 35) {
          return true;
        }
        // Cancels a pending one-second task from an earlier lift, so the play/pause wrapper does
        // not come back while the level changes.
        cancelHideBrightnessWrapperTimer();
        // Integer division truncates toward zero and the sum is then reset, so the remainder is
        // dropped. For example, 80 px gives 2 levels and loses 10 px, and -40 px gives -1.
        int n = mDistanceYSum / 35;
        mDistanceYSum = 0;
        int value = getLevel() + n;
        // The lowest level keeps the screen readable.
        if (value > MAX_LEVEL) {
          value = MAX_LEVEL;
        }
        if (value < 1) {
          value = 1;
        }
        setLevel(value);
        final int valueForText = value;
        // The wrapper and its text are updated through the main looper, and the number shown is
        // the clamped level.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            mParent.hidePlayPauseWrapper(true);
            brightnessWrapper.setVisibility(View.VISIBLE);
            brightnessText.setText("" + valueForText);
          }
        });
        return true;
      }
    };
    mBrightnessPanelGestureDetector = new GestureDetectorCompat(root.getContext(), mOnBrightnessPanelGestureListener);

    brightnessWrapper = root.findViewById(R.id.dmp_center_brightness_wrapper);
    brightnessImage = root.findViewById(R.id.dmp_center_brightness_icon);
    brightnessText = root.findViewById(R.id.dmp_center_brightness_text);
    brightnessControlPanel = root.findViewById(R.id.dmp_center_brightness_panel);

    bindTouchEvent();
  }

  private void bindTouchEvent() {
    brightnessControlPanel.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        mParent.cancelHideTimer();
        // Only the lift starts the task that brings the play/pause wrapper back; every other event
        // just keeps the parent's timer cancelled.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
          startHideBrightnessWrapperTimer();
        }
        return mBrightnessPanelGestureDetector.onTouchEvent(motionEvent);
      }
    });
  }

  private void startHideBrightnessWrapperTimer() {
    cancelHideBrightnessWrapperTimer();
    mHideBrightnessWrapperTimer = new Timer();
    // java.util.Timer runs the task on its own background thread, so the task posts to the main
    // looper before touching views.
    mHideBrightnessWrapperTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            mParent.showPlayPauseWrapper();
            mParent.startHideTimer();
          }
        });
      }
    }, 1000L);
  }

  private void cancelHideBrightnessWrapperTimer() {
    if (mHideBrightnessWrapperTimer != null) {
      mHideBrightnessWrapperTimer.cancel();
      mHideBrightnessWrapperTimer.purge();
      // Once cancelled, a Timer cannot be reused, so a new one is made for each lift.
      mHideBrightnessWrapperTimer = null;
    }
  }

  /**
   * Until the panel is first used the window follows the system brightness (a negative value), so
   * the level starts from the system setting, which runs from 0 to 255.
   */
  private int getLevel() {
    float brightness = mWindow.getAttributes().screenBrightness;
    if (brightness < 0) {
      int system = Settings.System.getInt(mWindow.getContext().getContentResolver(),
          Settings.System.SCREEN_BRIGHTNESS, 128);
      // With no stored setting, the default 128 is used. 128/255 is about 0.502; times 15 that is
      // 7.53, which rounds to level 8.
      brightness = system / 255f;
    }
    return Math.round(brightness * MAX_LEVEL);
  }

  private void setLevel(int level) {
    WindowManager.LayoutParams attributes = mWindow.getAttributes();
    // Float division, so level 8 gives about 0.533. setAttributes then applies it to the window.
    attributes.screenBrightness = level / (float) MAX_LEVEL;
    mWindow.setAttributes(attributes);
  }
}
