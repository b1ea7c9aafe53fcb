/*
 * Runs an A-B repeat loop from a single button that cycles through three states. The first press
 * records A at the current playback position and shows the start marker. A later press past A
 * records B, shows the end marker, seeks back to A and starts a one-second Timer that seeks to A
 * whenever playback reaches B. A press with both points set clears them, hides the markers and
 * cancels the timer. Marker positions follow the parent's seek bar, and text colors are changed on
 * the main looper.
 */
package com.dorlero.android.lib.doyacmediaplayer.ui;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlero.android.lib.doyacmediaplayer.R;
import com.dorlero.libdoyacutils.DYLegacyLog;
import com.dorlero.libdoyacutils.UtilityFunctions;

import java.util.Timer;
import java.util.TimerTask;

public class PartRepeatController {

    private static final String TAG = "PartRepeatController";

    private View button;
    private TextView startTextView;
    private TextView endTextView;
    private View startIndicator;
    private View endIndicator;

    /**
     * A and B positions, in the units returned by the media manager's getCurrentPosition; null
     * means unset. They are cleared together, and both are non-null only after a valid second
     * press.
     */
    private Long mStart;
    private Long mEnd;

    private MediaUserInterface mParent;

    public PartRepeatController(MediaUserInterface parent) {
        mParent = parent;

        init();
    }

    private void init() {
        View root = mParent.getRoot();

        button = root.findViewById(R.id.dmp_bottom_btn_repeat);
        startTextView = root.findViewById(R.id.dmp_bottom_btn_repeat_start);
        endTextView = root.findViewById(R.id.dmp_bottom_btn_repeat_end);
        startIndicator = root.findViewById(R.id.dmp_bttom_repeat_start_indicator);
        endIndicator = root.findViewById(R.id.dmp_bttom_repeat_end_indicator);

        // Markers stay hidden until their matching point is recorded.
        startIndicator.setVisibility(View.INVISIBLE);
        endIndicator.setVisibility(View.INVISIBLE);

        bindButton();
    }

    private void bindButton() {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press restarts the parent's hide timer so the controls stay up while points
                // are being set.
                mParent.startHideTimer();
                long currentPosition = mParent.getMediaManager().getCurrentPosition();

                // Both points exist, so this press clears the loop whatever the current position
                // is.
                if (mStart != null && mEnd != null) {
                    changeTextColor(startTextView, Color.parseColor("#DDDDDD"));
                    changeTextColor(endTextView, Color.parseColor("#DDDDDD"));
                    startIndicator.setVisibility(View.INVISIBLE);
                    endIndicator.setVisibility(View.INVISIBLE);
                    mStart = null;
                    mEnd = null;
                    Toast.makeText(v.getContext(), "A-B 구간반복 해제", Toast.LENGTH_SHORT).show();
                    cancelTimer();
                } else if (mStart != null && currentPosition > mStart) {
                    // B must lie strictly after A; a press at or before A falls to the else branch
                    // and moves A instead. E.g. with A=30000, a press at 20000 sets A=20000.
                    mEnd = currentPosition;

                    changeTextColor(endTextView, v.getContext().getResources().getColor(R.color.colorAccent));
                    endIndicator.setVisibility(View.VISIBLE);
                    // Centers the marker over the seek bar thumb: calculateIndicatorPosition gives
                    // the thumb's x, and half a marker width is subtracted.
                    int indicatorMargin = calculateIndicatorPosition() - startIndicator.getWidth() / 2;
                    UtilityFunctions.setMargins(endIndicator, indicatorMargin, 0, 0, 0);

                    Toast.makeText(v.getContext(), "A-B 구간반복 설정 완료", Toast.LENGTH_SHORT).show();

                    // Playback jumps back to A at once, then the timer keeps it between A and B.
                    mParent.getMediaManager().seekTo(mStart);
                    startTimer();
                } else {
                    mStart = currentPosition;

                    changeTextColor(startTextView, v.getContext().getResources().getColor(R.color.colorAccent));
                    startIndicator.setVisibility(View.VISIBLE);
                    int indicatorMargin = calculateIndicatorPosition() - startIndicator.getWidth() / 2;
                    UtilityFunctions.setMargins(startIndicator, indicatorMargin, 0, 0, 0);
                    Toast.makeText(v.getContext(), "A-B 구간반복 시작점 설정", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Posted to the main looper so the text view is touched only on the main thread, even when
     * this is called from another thread.
     */
    private void changeTextColor(TextView textView, final int color) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                textView.setTextColor(color);
            }
        });
    }

    /**
     * At most one loop timer exists at a time: startTimer cancels any previous one before creating
     * its own, and the clearing press cancels it.
     */
    private Timer mTimer;
    private void startTimer() {
        cancelTimer();

        if (mStart == null) DYLegacyLog.e(TAG, "mStart is NULL!!");
        if (mEnd == null) DYLegacyLog.e(TAG, "mEnd is NULL!!");

        mTimer = new Timer();
        // The task keeps its own A and B, since a third press clears the fields on the main thread
        // while a tick may be running.
        final Long start = mStart, end = mEnd;

        // The first check runs after 1000 ms and then every 1000 ms, so playback can run up to
        // about a second past B before it seeks back to A.
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                long position = mParent.getMediaManager().getCurrentPosition();
                // Uses >= rather than == because the position is polled once a second and rarely
                // lands exactly on B.
                if (position >= end)
                    mParent.getMediaManager().seekTo(start);
            }
        }, 1000, 1000);
    }

    /**
     * Package-visible so the parent can stop the loop. cancel stops future ticks, purge drops
     * cancelled tasks, and nulling the field makes repeated calls do nothing.
     */
    void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    /**
     * Treats seek bar progress as a percentage of the track between the paddings. E.g. width 1000,
     * paddings 20 and 20, progress 25: 0.25*960=240, plus 20 gives 260.
     */
    private int calculateIndicatorPosition() {
        SeekBar seekBar = mParent.getSeekBar();
        int progress = seekBar.getProgress();
        float weight = progress / 100.0f;

        return (int) (weight * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight())) + seekBar.getPaddingLeft();
    }
}
