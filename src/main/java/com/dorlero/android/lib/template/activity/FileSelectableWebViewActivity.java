/*
 * Base web view activity that keeps the pending file-chooser callbacks from a WebView, a
 * single-Uri one and a Uri-array one, and a camera photo path, with accessors so web client code
 * can set them. When an activity started with INPUT_FILE_REQUEST_CODE returns OK, onActivityResult
 * resolves the chosen Uri through getResultUri and gives it to the callback that fits the SDK
 * level. Each callback is then cleared so it is answered only once. It also checks storage
 * permission and requests it if needed.
 */
package com.dorlero.android.lib.template.activity;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.dorlero.libdoyacutils.RealPathUtil;

import java.util.List;

public class FileSelectableWebViewActivity extends AppCompatActivity {

    private static final String TAG = "FileSelectableWebViewActivity";


    protected List<Long> downloadIds;
    protected DownloadManager downloadManager;
    protected WebView webView;

    public ValueCallback<Uri> getUploadMessage() {
        return uploadMessage;
    }

    public void setUploadMessage(ValueCallback<Uri> uploadMessage) {
        this.uploadMessage = uploadMessage;
    }

    /**
     * Single-Uri callback, answered below Lollipop.
     */
    protected ValueCallback<Uri> uploadMessage;

    public ValueCallback<Uri[]> getFilePathCallback() {
        return filePathCallback;
    }

    public void setFilePathCallback(ValueCallback<Uri[]> filePathCallback) {
        this.filePathCallback = filePathCallback;
    }

    /**
     * Uri-array callback, answered on Lollipop and later.
     */
    protected ValueCallback<Uri[]> filePathCallback;


    public String getMediaFilePath() {
        return mediaFilePath;
    }

    public void setMediaFilePath(String mediaFilePath) {
        this.mediaFilePath = mediaFilePath;
    }

    /**
     * Path of a photo taken with the camera; getResultUri falls back to it when the result Intent
     * carries no data.
     */
    protected String mediaFilePath;

    /**
     * Request code to use when starting the chooser so onActivityResult accepts its result.
     */
    public static final int INPUT_FILE_REQUEST_CODE = 1;

    public WebView getWebView() {
        return webView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a cancelled pick, answers both pending
        // callbacks with null so the page is released, then clears them.
        if (requestCode != INPUT_FILE_REQUEST_CODE || resultCode!=RESULT_OK) {
            if (filePathCallback != null)
                filePathCallback.onReceiveValue(null);
            if (uploadMessage != null)
                uploadMessage.onReceiveValue(null);

            filePathCallback = null;
            uploadMessage = null;
            return;
        }

        // On Lollipop and later the one-element array holds null when getResultUri finds no
        // result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (filePathCallback == null) {
                return;
            }
            Uri[] uris = new Uri[]{getResultUri(data)};
            filePathCallback.onReceiveValue(uris);
            filePathCallback = null;
        } else {
            if (uploadMessage == null) {
                return;
            }
            Uri result = getResultUri(data);
            Log.d(getClass().getName(), "openFileChooser : " + result);

            uploadMessage.onReceiveValue(result);
            uploadMessage = null;
        }
    }

    /**
     * Returns true at once below Android 6.0 or when access is already granted; otherwise it
     * starts the request with code 1 and returns false, so the caller has to retry after the user
     * answers.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * Tries the Intent's data string first, as from a gallery pick, then the camera path, and
     * returns null when neither is present.
     */
    private Uri getResultUri(Intent data) {
        Uri result;
        if (data != null && !TextUtils.isEmpty(data.getDataString())) { // Has image from gallery
            // Lollipop and later use the data string as it is; older versions turn it into a real
            // file path and prefix it with "file:".
            String uriString = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? data.getDataString() : "file:" + RealPathUtil.getRealPath(this, data.getData());
            result = Uri.parse(uriString);
        } else {
            if (mediaFilePath != null) { // has photo from camera
                result = Uri.parse(mediaFilePath);
            } else {
                result = null;
            }
        }
        return result;
    }
}
