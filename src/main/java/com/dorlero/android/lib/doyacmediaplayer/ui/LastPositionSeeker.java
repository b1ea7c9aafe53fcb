/*
 * Shows a resume dialog for a saved position in milliseconds and seeks the parent's MediaManager
 * there when the user accepts. showDialog passes this seeker to a new LastPositionDialogFragment
 * through a field and shows it under DIALOG_TAG. The positive button calls seek; the negative
 * button only closes the dialog.
 */
package com.dorlero.android.lib.doyacmediaplayer.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dorlero.android.lib.doyacmediaplayer.MediaManager;

/**
 * Asks whether to resume from the last position saved for the media, and seeks there if so.
 */
public class LastPositionSeeker {
    private static final String TAG = "LastPositionSeeker";
    private static final String DIALOG_TAG = "LastPositionSeekerDialog";

    private MediaUserInterface mParent;
    /**
     * This is in milliseconds: it goes straight to durationToString and seekTo, which
     * BookmarkController feeds with seconds times 1000.
     */
    private long mLastPosition;
    private FragmentManager mFragmentManager;

    public LastPositionSeeker(MediaUserInterface parent, long lastPosition, FragmentManager fragmentManager) {
        mParent = parent;
        mLastPosition = lastPosition;
        mFragmentManager = fragmentManager;
    }

    public long getLastPosition() {
        return mLastPosition;
    }

    public void showDialog() {
        LastPositionDialogFragment dialog = new LastPositionDialogFragment();
        dialog.mSeeker = this;
        dialog.show(mFragmentManager, DIALOG_TAG);
    }

    private void seek() {
        MediaManager manager = mParent.getMediaManager();
        // If there is no MediaManager yet, accepting the dialog does nothing.
        if (manager != null) {
            manager.seekTo(mLastPosition);
        }
    }

    public static class LastPositionDialogFragment extends DialogFragment {
        /**
         * Set only by showDialog, right after construction and before show.
         */
        private LastPositionSeeker mSeeker;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Recreated by the system, the fragment has no seeker to act on, so it shows nothing.
            if (mSeeker == null) {
                setShowsDialog(false);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Both the message and the positive button read mSeeker, which showDialog set before
            // showing.
            return new AlertDialog.Builder(getActivity())
                    .setTitle("이어보기")
                    .setMessage("마지막으로 재생한 위치(" + MediaUserInterface.Companion.durationToString(mSeeker.mLastPosition)
                            + ")부터 이어서 보시겠습니까?")
                    .setPositiveButton("이어보기", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mSeeker.seek();
                        }
                    })
                    .setNegativeButton("처음부터", null)
                    .create();
        }
    }
}
