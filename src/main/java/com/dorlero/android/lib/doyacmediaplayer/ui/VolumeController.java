/*
 * Turns vertical drags on the centre volume panel into music-stream volume steps and shows the new
 * level in an overlay. Touches on the panel go to a gesture detector whose scroll handler sets the
 * volume through AudioManager and updates the overlay on the main thread. Each touch cancels the
 * parent's hide timer, and lifting the finger starts a one-second timer that brings back the
 * play/pause controls and restarts that hide timer.
 */
package com.dorlero.android.lib.doyacmediaplayer.ui;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import com.dorlero.android.lib.doyacmediaplayer.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Volume Controller
 */

@SuppressWarnings("unused")
public class VolumeController {
  private static final String TAG = VolumeController.class.getSimpleName(); //log tag

  private MediaUserInterface mParent;
  private View volumeControlPanel;
  private View volumeWrapper;
  private ImageView volumeImage;
  private TextView volumeText;
  private GestureDetectorCompat mVolumePanelGestureDetector;
  private Timer mHideVolumeWrapperTimer;

  private GestureDetector.OnGestureListener mOnVolumePanelGestureListener;
  private AudioManager mAudioManager;

  public View getVolumeControlPanel() {
    return volumeControlPanel;
  }

  public View getVolumeWrapper() {
    return volumeWrapper;
  }

  public TextView getVolumeText() {
    return volumeText;
  }

  public ImageView getVolumeImage() {
    return volumeImage;
  }

  public VolumeController(MediaUserInterface parent) {
    mParent = parent;
    init();
  }

  /**
   * Builds the gesture listener, looks up the overlay views and binds the touch listener;
   * bindTouchEvent must run after the panel lookup, or volumeControlPanel would still be null.
   */
  private void init() {
    View root = mParent.getRoot();
    mAudioManager = (AudioManager) root.getContext().getSystemService(Context.AUDIO_SERVICE);
    mOnVolumePanelGestureListener = new ControlPanelGestureListener(mParent) {
      // Vertical scroll distance not yet turned into volume steps; it is an int, so each added
      // float distance is truncated.
      private int mDistanceYSum = 0;
      // Last level shown, used to swap the speaker icon only when the level crosses zero; because
      // it starts at 0, the first non-zero value sets the speaker-on icon.
      private int mLastValue = 0;

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2,
                              float distanceX, float distanceY) {
        /* ignore scrolls that move more along the X-axis than along the Y-axis */
        if (Math.abs(distanceX) > Math.abs(distanceY)) {
          return true;
        }
        mDistanceYSum += distanceY;
        // Each 35 pixels of accumulated distance is one volume step; GestureDetector reports
        // distanceY as positive when the finger moves up, so upward drags raise the volume.
        if (Math.abs(mDistanceYSum) < 35) {
          return true;
        }
        cancelHideVolumeWrapperTimer();
        // Integer division truncates toward zero and the remainder is dropped: a sum of 40 gives
        // one step, and -75 gives minus two.
        int n = mDistanceYSum / 35;
        mDistanceYSum = 0;
        int value = getVolume() + n;
        // Clamp to 0..max; with no AudioManager both getters return 0, so the value ends at 0.
        if (value > getMaxVolume()) {
          value = getMaxVolume();
        }
        if (value < 0) {
          value = 0;
        }
        setVolume(value);
        int valueForText = value;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            mParent.hidePlayPauseWrapper(true);
            volumeWrapper.setVisibility(View.VISIBLE);
            volumeText.setText("" + valueForText);
            if (mLastValue == 0 && valueForText != 0) {
              volumeImage.setImageResource(R.drawable.dmp_ic_speaker);
            }
            if (mLastValue != 0 && valueForText == 0) {
              volumeImage.setImageResource(R.drawable.dmp_ic_speaker_off);
            }
            mLastValue = valueForText;
          }
        });
        return true;
      }
    };
    mVolumePanelGestureDetector = new GestureDetectorCompat(root.getContext(), mOnVolumePanelGestureListener);

    volumeWrapper = root.findViewById(R.id.dmp_center_volume_wrapper);
    volumeImage = root.findViewById(R.id.dmp_center_volume_icon);
    volumeText = root.findViewById(R.id.dmp_center_volume_text);
    volumeControlPanel = root.findViewById(R.id.dmp_center_volume_panel);

    bindTouchEvent();
  }

  private void bindTouchEvent() {
    volumeControlPanel.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        mParent.cancelHideTimer();
        // Lifting the finger starts the one-second countdown, and the event still goes to the
        // detector afterwards.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
          startHideVolumeWrapperTimer();
        }
        return mVolumePanelGestureDetector.onTouchEvent(motionEvent);
      }
    });
  }

  private void startHideVolumeWrapperTimer() {
    // Cancelling first keeps only one timer pending; the TimerTask runs on the Timer's own thread,
    // so the UI work is posted to the main looper.
    cancelHideVolumeWrapperTimer();
    mHideVolumeWrapperTimer = new Timer();
    mHideVolumeWrapperTimer.schedule(new TimerTask() {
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

  private void cancelHideVolumeWrapperTimer() {
    if (mHideVolumeWrapperTimer != null) {
      mHideVolumeWrapperTimer.cancel();
      mHideVolumeWrapperTimer.purge();
      mHideVolumeWrapperTimer = null;
    }
  }

  /**
   * These helpers act on STREAM_MUSIC and return 0, or do nothing, when AudioManager is null;
   * setVolume passes flags 0, so no system volume UI is shown.
   */
  private int getVolume() {
    if (mAudioManager == null) {
      return 0;
    }
    return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
  }

  private int getMaxVolume() {
    if (mAudioManager == null) {
      return 0;
    }
    return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
  }

  private void setVolume(int volume) {
    if (mAudioManager == null) {
      return;
    }
    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
  }
}
