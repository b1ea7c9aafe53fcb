/*
 * Exposes methods to JavaScript running in the GenericWebViewActivity's WebView. Page scripts can
 * use them to read the OS and app version, open an image or video picker, the options menu or
 * settings screens, download files, confirm app exit and go back. Most methods wrap their UI work
 * in a Runnable posted to the main looper, because WebView calls JavaScript interface methods on a
 * background thread. Every method acts through the one activity given to the constructor, and
 * downloadFile also uses that activity's download manager, download id collection and default URL.
 */
package com.dorlero.android.lib.template;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.dorlero.android.lib.template.activity.FileSelectableWebViewActivity;
import com.dorlero.android.lib.template.activity.GenericWebViewActivity;

import java.io.File;
import java.io.IOException;

public class JavaScriptMethods {

    /**
     * Host activity through which every bridge method starts intents, shows UI or reads state.
     */
    protected GenericWebViewActivity activity;

    /**
     * Activity class that openSetting launches with an explicit intent.
     */
    private Class<?> appSettingActivityClass;

    public JavaScriptMethods(GenericWebViewActivity activity, Class<?> appSettingActivityClass) {
        this.activity = activity;
        this.appSettingActivityClass = appSettingActivityClass;
    }

    @JavascriptInterface
    public int getOSVersion() {
        // Returns the API level as an int, e.g. 21 on Lollipop, so scripts can branch on platform
        // features.
        return Build.VERSION.SDK_INT;
    }

    @JavascriptInterface
    public String getPackageName() {
        return activity.getPackageName();
    }

    @JavascriptInterface
    public boolean isFileUploadable() {
        // File upload needs API 21 (Lollipop) or later; on older devices a short toast asks the
        // user to use a browser instead, and false is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Toast.makeText(activity, "파일 업로드가 지원되지 않는 안드로이드 버전입니다. 크롬을 이용해주세요.", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @JavascriptInterface
    public void openFileChooser() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent fileChooserIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // setDataAndType keeps the image store URI while adding the type, since setting
                // the type alone would clear the data; EXTRA_MIME_TYPES then widens the accepted
                // types to images and videos.
                fileChooserIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                fileChooserIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                // The result comes back to the activity's onActivityResult.
                activity.startActivityForResult(Intent.createChooser(fileChooserIntent, "File Chooser"), FileSelectableWebViewActivity.INPUT_FILE_REQUEST_CODE);
            }
        });
    }

    @JavascriptInterface
    public void openMenu() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                activity.openOptionsMenu();
            }
        });
    }

    /**
     * 앱 설정 창을 연다.
     */
    @JavascriptInterface
    public void openApplicationSettingActivity() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Opens the system screen for application settings, not appSettingActivityClass,
                // which openSetting uses.
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
                activity.startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public void VERSION_23() {

    }

    @JavascriptInterface
    public void VERSION_45() {

    }

    @JavascriptInterface
    public void VERSION_51() {

    }

    @JavascriptInterface
    public void VERSION_75() {

    }

    @JavascriptInterface
    public void VERSION_91() {

    }

    /**
     * 파일을 다운로드 한다.
     *
     * @param downloadUrl  다운로드 받을 주소
     */
    @JavascriptInterface
    public void downloadFile(final String downloadUrl, final String filename) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Target folder is the package name under the external storage root, created on
                // first use.
                File directory = new File(Environment.getExternalStorageDirectory(), activity.getPackageName());
                if (!directory.exists()) {
                    directory.mkdir();
                }

                File destination = new File(directory, filename);
                // A filename that resolves outside the folder, e.g. "../a.txt", is dropped
                // silently with no download and no message to the script.
                if (!isInsideDirectory(directory, destination)) {
                    return;
                }

                // The regex strips a trailing "/m" or "/m/" from the default URL before appending
                // downloadUrl, so a default of ".../m/" plus "/files/a.pdf" gives
                // ".../files/a.pdf"; downloadUrl is therefore expected to be a path starting with
                // a slash.
                Uri uri = Uri.parse(activity.getDefaultUrl().replaceAll("\\/m\\/?$", "") + downloadUrl);

                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setDestinationUri(Uri.fromFile(destination));

                // Enqueueing hands the transfer to the system DownloadManager, and the returned id
                // is kept in the activity's collection of download ids.
                long downloadId = activity.getDownloadManager().enqueue(request);
                activity.getDownloadIds().add(downloadId);
            }
        });
    }

    /**
     * Compares canonical paths, which resolve ".." segments and symbolic links. Appending the
     * separator to the base stops a sibling such as /x/pkg2 from matching /x/pkg. If either path
     * cannot be resolved, the file counts as outside.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @JavascriptInterface
    public void openSetting() {
        // Starts the app's own settings activity directly, without posting to the main looper.
        Intent intent = new Intent(activity, appSettingActivityClass);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public int getAppVersion() {
        // Fixed number returned to scripts as the app version.
        return 318;
    }

    /**
     * 앱 종료 확인 창을 오픈한다.
     */
    @JavascriptInterface
    public void closeApp() {

        // Positive button calls finishAffinity, which closes this activity and those below it in
        // the task that share its affinity; the negative button only dismisses the dialog.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setMessage("앱을 종료하시겠습니까?")
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        activity.finishAffinity();
                    }
                })
                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

        AlertDialog alertDialog = alertBuilder.create();
        // Neither a back press nor an outside touch closes the dialog, so the user must pick one
        // of the two buttons.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    @JavascriptInterface
    public void goBack() {
        // Runs the activity's back handling on the main thread, the same as a hardware back press.
        new Handler(Looper.getMainLooper()).post(() -> activity.onBackPressed());
    }
}
