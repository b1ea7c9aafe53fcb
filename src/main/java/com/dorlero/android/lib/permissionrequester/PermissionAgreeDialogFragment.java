/*
 * Shows the permission agreement layout with icon-font glyphs. Its OK button asks the system for
 * requiredPermissions on behalf of the hosting activity. Back and outside touches cannot dismiss
 * the dialog, and if it is cancelled anyway the process is ended. The permission list is set only
 * through Builder, which assigns it straight to the new fragment.
 */
package com.dorlero.android.lib.permissionrequester;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

/**
 * PermissionRequiredActivity 의 권한 동의 창. RxPermissionAgreeDialogFragment 와 같은 레이아웃을 쓴다.
 */
public class PermissionAgreeDialogFragment extends DialogFragment {

    private String[] requiredPermissions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity activity = getActivity();
        // Without an attached activity, no view is built.
        if (activity == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.dialog_fragment_permission_agree, container, false);

        // The font is loaded from assets each time the view is created and applied to the two icon
        // TextViews.
        Typeface fontAwesome = Typeface.createFromAsset(activity.getAssets(), "fontawesome-webfont.ttf");
        ((TextView) view.findViewById(R.id.textview_permission_agree_phone_icon)).setTypeface(fontAwesome);
        ((TextView) view.findViewById(R.id.textview_permission_agree_storage_icon)).setTypeface(fontAwesome);
        view.findViewById(R.id.button_permission_agree_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result goes to the activity's onRequestPermissionsResult under
                // REQUIRED_PERMISSION_REQUEST_CODE, and the dialog stays open here.
                ActivityCompat.requestPermissions(activity, requiredPermissions, PermissionRequiredActivity.REQUIRED_PERMISSION_REQUEST_CODE);
            }
        });

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        // setCancelable(false) blocks back, and setCanceledOnTouchOutside(false) blocks outside
        // taps.
        setCancelable(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // 프로세스를 완전종료 하는 방법
        Process.killProcess(Process.myPid());
        // System.exit runs only if killProcess has not already ended the process.
        System.exit(1);
    }

    public static class Builder {
        private final String[] requiredPermissions;

        public Builder(String[] requiredPermissions) {
            this.requiredPermissions = requiredPermissions;
        }

        public PermissionAgreeDialogFragment create() {
            PermissionAgreeDialogFragment fragment = new PermissionAgreeDialogFragment();
            fragment.requiredPermissions = requiredPermissions;
            return fragment;
        }
    }
}
