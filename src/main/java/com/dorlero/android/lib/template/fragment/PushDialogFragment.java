/*
 * Turns a set of intent extras into a dialog fragment. Builder.create copies the extras into the
 * fragment's arguments and puts the listeners straight into its fields. onCreateView reads those
 * arguments to fill in the title, the linkified message, an optional image and two buttons.
 * onStart sizes the window and can raise it over the lock screen. onCancel forwards a cancel to
 * the caller's listener, if one was given.
 */
package com.dorlero.android.lib.template.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorlero.android.lib.template.R;
import com.dorlero.android.lib.template.TextViewLinkMovementMethod;

/**
 * Dialog for a push message, or any message given the same way: the intent extras "title",
 * "message", "buttonName", "negativeButtonName", "imageUrl", "hideOkButton" and "forceScreenOff"
 * decide what it shows. A button without a listener just closes the dialog.
 */
public class PushDialogFragment extends DialogFragment {
    private static final String TAG = "PushDialogFragment";

    /**
     * Only Builder.create sets these. A null field means the default applies: a button just
     * dismisses, message links get no custom handling, and cancelling does nothing extra.
     */
    private View.OnClickListener mOnPositiveButtonClickListener;
    private View.OnClickListener mOnNegativeButtonClickListener;
    private TextViewLinkMovementMethod mOnContentLinkClickListener;
    private DialogInterface.OnCancelListener mOnCancelListener;

    public static class Builder {
        private Intent intent;
        private View.OnClickListener onPositiveButtonClickListener;
        private View.OnClickListener onNegativeButtonClickListener;
        private TextViewLinkMovementMethod onContentLinkClickListener;
        private DialogInterface.OnCancelListener onCancelListener;

        public Builder setIntent(Intent intent) {
            this.intent = intent;
            return this;
        }

        public Builder setOnPositiveButtonClickListener(View.OnClickListener listener) {
            this.onPositiveButtonClickListener = listener;
            return this;
        }

        public Builder setOnNegativeButtonClickListener(View.OnClickListener listener) {
            this.onNegativeButtonClickListener = listener;
            return this;
        }

        public Builder setOnContentLinkClickListener(TextViewLinkMovementMethod listener) {
            this.onContentLinkClickListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            this.onCancelListener = listener;
            return this;
        }

        public PushDialogFragment create() {
            // If the intent or its extras are null, the arguments stay an empty Bundle, so every
            // view in onCreateView falls back to its default (no title, empty message, no image,
            // default button labels).
            PushDialogFragment fragment = new PushDialogFragment();
            Bundle arguments = new Bundle();
            if (intent != null && intent.getExtras() != null) {
                arguments.putAll(intent.getExtras());
            }
            fragment.setArguments(arguments);
            // The listeners go into fields, not into the arguments Bundle, so they belong only to
            // this instance and are not part of the saved arguments.
            fragment.mOnPositiveButtonClickListener = onPositiveButtonClickListener;
            fragment.mOnNegativeButtonClickListener = onNegativeButtonClickListener;
            fragment.mOnContentLinkClickListener = onContentLinkClickListener;
            fragment.mOnCancelListener = onCancelListener;
            return fragment;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the dialog's own title bar; the layout's title view shows the title instead.
        // Theme 0 keeps the default theme for that style.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_push, container, false);
        // getArguments is null for an instance not made by the Builder. An empty Bundle then makes
        // every lookup below return null or false.
        Bundle extras = getArguments() != null ? getArguments() : new Bundle();

        TextView titleView = view.findViewById(R.id.push_dialog_title);
        String title = extras.getString("title");
        // A missing or empty title hides the view, so the dialog shows no blank title line.
        if (title == null || title.isEmpty()) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }

        TextView messageView = view.findViewById(R.id.push_dialog_message);
        String message = extras.getString("message");
        // Web addresses in the text become links; a tap on one goes to the content link listener.
        SpannableString content = new SpannableString(message == null ? "" : message);
        Linkify.addLinks(content, Linkify.WEB_URLS);
        messageView.setText(content);
        if (mOnContentLinkClickListener != null) {
            messageView.setMovementMethod(mOnContentLinkClickListener);
        }

        ImageView imageView = view.findViewById(R.id.push_dialog_image);
        String imageUrl = extras.getString("imageUrl");
        if (imageUrl == null || imageUrl.isEmpty()) {
            imageView.setVisibility(View.GONE);
        } else {
            // Glide loads the image in the background and fills the view when it arrives, tied to
            // the activity's lifecycle.
            Glide.with(getActivity()).load(imageUrl).into(imageView);
        }

        Button okButton = view.findViewById(R.id.push_dialog_ok_button);
        String buttonName = extras.getString("buttonName");
        // A missing or empty buttonName falls back to the push_dialog_ok string.
        okButton.setText(buttonName == null || buttonName.isEmpty() ? getString(R.string.push_dialog_ok) : buttonName);
        okButton.setVisibility(extras.getBoolean("hideOkButton", false) ? View.GONE : View.VISIBLE);
        // A listener replaces the default dismissal, so it must dismiss the dialog itself if the
        // dialog should close.
        okButton.setOnClickListener(v -> {
            if (mOnPositiveButtonClickListener != null) {
                mOnPositiveButtonClickListener.onClick(v);
            } else {
                // Allowing state loss keeps a tap that lands after the activity saved its state
                // from throwing.
                dismissAllowingStateLoss();
            }
        });

        Button cancelButton = view.findViewById(R.id.push_dialog_cancel_button);
        String negativeButtonName = extras.getString("negativeButtonName");
        // The close button has no hide extra and is always visible; its label falls back to
        // push_dialog_close.
        cancelButton.setText(negativeButtonName == null || negativeButtonName.isEmpty() ? getString(R.string.push_dialog_close) : negativeButtonName);
        cancelButton.setOnClickListener(v -> {
            if (mOnNegativeButtonClickListener != null) {
                mOnNegativeButtonClickListener.onClick(v);
            } else {
                dismissAllowingStateLoss();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // With no dialog or window there is nothing to size or flag.
        if (dialog == null || dialog.getWindow() == null) return;
        Window window = dialog.getWindow();
        // Stretches the dialog to the full screen width while its height follows the content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Opened while the screen was off: shown over the lock screen and turning the screen on.
        if (getArguments() != null && getArguments().getBoolean("forceScreenOff", false)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs on a cancel (back key or a touch outside), not when a button calls dismiss, so the
        // listener never hears of button closes.
        super.onCancel(dialog);
        if (mOnCancelListener != null) {
            mOnCancelListener.onCancel(dialog);
        }
    }
}
