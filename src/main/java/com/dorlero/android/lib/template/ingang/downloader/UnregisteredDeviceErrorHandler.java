/*
 * Turns one server error into guidance for the user. A GenericService.LoadCallbackException with
 * error code 92 is shown with its message, and handle() returns true so the caller stops. Every
 * other throwable returns false and is left to the caller. With an Activity context it shows a
 * dialog whose positive button opens the device-initialization page in the app's webview through
 * its app-link scheme; with any other context it toasts the message.
 */
package com.dorlero.android.lib.template.ingang.downloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.dorlero.android.lib.template.domain.service.GenericService;
import com.dorlero.android.lib.template.ingang.R;

import java.net.URLEncoder;

public class UnregisteredDeviceErrorHandler {
    private Context mContext;

    public UnregisteredDeviceErrorHandler(Context context) {
        mContext = context;
    }

    public boolean handle(Throwable throwable) {
        if (throwable instanceof GenericService.LoadCallbackException) {
            int errorCode = ((GenericService.LoadCallbackException)throwable).getErrorCode();
            if (errorCode == 92) {
                // An AlertDialog needs an Activity context to attach its window, so other contexts
                // fall back to a toast.
                if(mContext instanceof Activity) {
                    new AlertDialog.Builder(mContext)
                            .setMessage(throwable.getMessage())
                            .setPositiveButton("\uc124\uc815\ud558\uae30", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The page address is URL-encoded so that it survives as the
                                    // url query value of the app-link URI.
                                    String url = URLEncoder.encode(mContext.getString(R.string.url__device_initialization));
                                    Intent intent = new Intent();
                                    intent.setData(Uri.parse(mContext.getString(R.string.applink_scheme) + "://webview?url=" + url));
                                    mContext.startActivity(intent);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("\ub2eb\uae30", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                }
                else{
                    Toast.makeText(mContext, throwable.getMessage(), Toast.LENGTH_LONG).show();
                }
                return true;
            }
        }
        return false;
    }
}
