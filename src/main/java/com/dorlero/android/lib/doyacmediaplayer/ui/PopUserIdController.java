/*
 * Briefly flashes the user id string at a random spot on the screen. startPopTimer schedules pop
 * every five minutes on a Timer thread. pop skips the flash while the parent's controls are
 * showing or playback is stopped. Otherwise it posts to the main thread to set the text, measure
 * it, and place it at a random top-left margin that keeps it on the display. It then schedules
 * hide after 1000 ms, and hide posts the view back to GONE.
 */
package com.dorlero.android.lib.doyacmediaplayer.ui;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorlero.android.lib.doyacmediaplayer.R;
import com.dorlero.libdoyacutils.UtilityFunctions;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class PopUserIdController {
    private static final String TAG = "PopUserIdController";

    private MediaUserInterface mParent;
    private String mUserId;
    private TextView textViewUserId;

    private WindowManager mWindowManager;
    private Timer mPopTimer;

    public TextView getTextViewUserId() {
        return textViewUserId;
    }

    public PopUserIdController(MediaUserInterface parent, WindowManager windowManager, String userId) {
        mParent = parent;
        mWindowManager = windowManager;
        mUserId = userId;

        init();
    }

    private void init() {
        View root = mParent.getRoot();

        textViewUserId = root.findViewById(R.id.text_view_user_id);
    }

    /**
     * Returns an int picked uniformly from the inclusive range between the two bounds, given in
     * either order. E.g. random(0, 3): nextDouble()*4 lies in [0,4) and truncates to 0..3, plus
     * min 0; random(0, -2) gives -2..0.
     */
    private static int random(int srcMin, int srcMax) {
        Random random = new Random();
        double value = random.nextDouble() * (Math.abs(srcMax - srcMin) + 1);
        return (int) value + Math.min(srcMin, srcMax);
    }

    /**
     * Cancels any earlier timer first, so repeated calls leave a single schedule. The first pop
     * comes after a full period, not immediately.
     */
    void startPopTimer() {
        cancelPopTimer();

        final long period = (long) 5 * 60 * 1000; // 5분 간격으로 팝업
        mPopTimer = new Timer();
        mPopTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                pop();
            }
        }, period, period);
    }

    void cancelPopTimer() {
        if (mPopTimer != null) {
            mPopTimer.cancel();
            mPopTimer.purge();
            mPopTimer = null;
        }
    }

    public void pop() {
        // These checks run on the Timer thread, before anything is posted.
        if (mParent.isShowing()) return; // 컨트롤러가 보이는 동안엔 표시하지 않음
        if (!mParent.isPlaying()) return; // 재생중이 아닐때는 표시하지 않음

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                textViewUserId.setText(mUserId);
                textViewUserId.setVisibility(View.VISIBLE);

                DisplayMetrics metrics = new DisplayMetrics();
                mWindowManager.getDefaultDisplay().getMetrics(metrics);
                int screenWidth = metrics.widthPixels;
                int screenHeight = metrics.heightPixels;

                // measure(0, 0) passes UNSPECIFIED specs, so the text is measured at its natural
                // size and the margin range can subtract its real width and height.
                textViewUserId.measure(0, 0);
                int textWidth = textViewUserId.getMeasuredWidth();
                int textHeight = textViewUserId.getMeasuredHeight();

                // The largest offset is the screen size minus the text size, so the label ends up
                // inside the display whenever it fits.
                int x = random(0, screenWidth - textWidth);
                int y = random(0, screenHeight - textHeight);
                UtilityFunctions.setMargins(textViewUserId, x, y, 0, 0);

                // A separate one-shot Timer hides the label one second after it appears.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        hide();
                    }
                }, 1000);
            }
        });
    }

    public void hide() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                textViewUserId.setVisibility(View.GONE);
            }
        });
    }
}
