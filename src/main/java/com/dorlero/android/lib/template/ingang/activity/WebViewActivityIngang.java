/*
 * Hosts a web view that opens player URLs delivered by in-app broadcast, and keeps a download
 * service bound for the activity's lifetime. onCreate registers two non-exported receivers,
 * installs a custom web view client, binds the download service and shows a loading snackbar whose
 * action opens the download manager screen. Each receiver loads the broadcast's "url" extra only
 * when its "packageName" extra equals this app's package. The JavaScript bridge's checkNetwork
 * sends that same open-player broadcast, after a Wi-Fi warning when Wi-Fi is off, so page requests
 * reach loadUrl through openPlayerUrlReceiver. onDestroy undoes the registrations and the binding.
 */
package com.dorlero.android.lib.template.ingang.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.core.content.ContextCompat;

import com.dorlero.android.lib.template.activity.GenericWebViewActivity;
import com.dorlero.android.lib.template.downloader.DownloadService;
import com.dorlero.android.lib.template.ingang.DorleroStackWebViewClientIngang;
import com.dorlero.android.lib.template.ingang.downloader.DownloadServiceIngang;
import com.dorlero.libdoyacutils.ConnectionChecker;
import com.dorlero.libdoyacutils.DYLegacyLog;
import com.google.android.material.snackbar.Snackbar;

public abstract class WebViewActivityIngang extends GenericWebViewActivity {
    /**
     * Handled by openStopCaputurableAppGuideReveiver, which treats it exactly like the open-player
     * action: it loads the "url" extra.
     */
    public static final String ACTION_CAPTURABLE_APP_RUNNING = "com.dorlero.android.dorlero.player.ACTION_CAPTURABLE_APP_RUNNING";
    public static final String ACTION_OPEN_PLAYER_URL = "com.dorlero.ACTION_OPEN_PLAYER_URL";

    /**
     * Two guards run before loading: the action must match and the target package must be this
     * app, so a broadcast naming another package is ignored even if it is delivered here.
     */
    protected BroadcastReceiver openPlayerUrlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getAction().equals(ACTION_OPEN_PLAYER_URL)) return;
            // getPackageName() is the receiver of equals, so a broadcast with no "packageName"
            // extra compares against null and is dropped rather than throwing.
            if (!getPackageName().equals(intent.getStringExtra("packageName"))) return;

            DYLegacyLog.e("GenericWebViewActivity", getPackageName() + " / "+ "OPEN VIDEO LINK!!!!!!!: " + intent.getStringExtra("url"));
            loadUrl(intent.getStringExtra("url"));
        }
    };

    /**
     * Applies the same two guards as openPlayerUrlReceiver, and its only effect is loading the
     * "url" extra in the web view.
     */
    protected BroadcastReceiver openStopCaputurableAppGuideReveiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getAction().equals(ACTION_CAPTURABLE_APP_RUNNING)) return;
            if (!getPackageName().equals(intent.getStringExtra("packageName"))) return;
            DYLegacyLog.d("GenericWebViewActivity", "openStopCaputurableAppGuideReveiver working!");
            loadUrl(intent.getStringExtra("url"));
        }
    };
    /**
     * Created in onCreate with LENGTH_INDEFINITE, so it stays visible until code reached through
     * getLoadingSnackbar dismisses it.
     */
    protected Snackbar loadingSnackbar;

    public WebViewActivityIngang() {
        super();
    }

    public Snackbar getLoadingSnackbar() {
        return loadingSnackbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // RECEIVER_NOT_EXPORTED limits both receivers to broadcasts from this app. checkNetwork
        // sets the package on its intent so its broadcast still arrives. Each registration is
        // paired with an unregisterReceiver call in onDestroy.
        ContextCompat.registerReceiver(this, openPlayerUrlReceiver, new IntentFilter(ACTION_OPEN_PLAYER_URL), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, openStopCaputurableAppGuideReveiver, new IntentFilter(ACTION_CAPTURABLE_APP_RUNNING), ContextCompat.RECEIVER_NOT_EXPORTED);
        // webView comes from the base class. When it is null, no client is installed and setup
        // still continues.
        if (webView != null) {
            webView.setWebViewClient(new DorleroStackWebViewClientIngang(this));
        }

        // BIND_AUTO_CREATE starts the service if it is not running. Binding is asynchronous, so
        // mDownloadService stays null until onServiceConnected runs.
        Intent intent = new Intent(this, DownloadServiceIngang.class);
        bindService(intent, mDownloadServiceConnection, BIND_AUTO_CREATE);

        loadingSnackbar = Snackbar.make(findViewById(android.R.id.content), "페이지를 불러오는 중입니다.", Snackbar.LENGTH_INDEFINITE);
        loadingSnackbar.setAction("다운로드함 열기", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WebViewActivityIngang.this, DownloadManagerIngangActivity.class);
                startActivity(intent);
            }
        });
        loadingSnackbar.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(openPlayerUrlReceiver);
        unregisterReceiver(openStopCaputurableAppGuideReveiver);
        // Unbinds only when the service was delivered. If onServiceConnected never ran, or
        // onServiceDisconnected cleared the field, mDownloadService is null and unbindService is
        // skipped.
        if (mDownloadService != null) {
            unbindService(mDownloadServiceConnection);
        }
    }

    /**
     * JavaScript bridge that adds checkNetwork to the generic methods. The page calls it to open a
     * player URL after a network check.
     */
    public class WebViewJavascriptMethodsIngang extends GenericWebViewActivity.GenericWebViewJavascriptMethods {

        public WebViewJavascriptMethodsIngang(GenericWebViewActivity genericWebViewActivity, Class<?> appSettingActivityClass) {
            super(genericWebViewActivity, appSettingActivityClass);
        }

        /**
         * Posts the work to a Handler on the calling thread's looper. The posted code either asks
         * the user first when Wi-Fi is off or sends the open-player broadcast at once.
         */
        @JavascriptInterface
        public void checkNetwork(final String url) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ConnectionChecker connectionChecker = new ConnectionChecker(activity);

                    // Without Wi-Fi the user chooses: confirm sends the broadcast, "설정" opens
                    // Wi-Fi settings and sends nothing, and cancel only dismisses the dialog.
                    if (!connectionChecker.isWifiConnected()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                        builder.setTitle("주의!")
                                .setMessage("Wi-Fi에 연결되어 있지 않습니다. 데이터 사용량에 주의하세요.");

                        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(ACTION_OPEN_PLAYER_URL);
                                // The explicit package lets the broadcast reach the not-exported
                                // receivers. The matching "packageName" extra passes their package
                                // check. The URL is first passed through
                                // appendRequiredQueryString.
                                intent.setPackage(activity.getPackageName());
                                intent.putExtra("url", activity.appendRequiredQueryString(url));
                                intent.putExtra("packageName", activity.getPackageName());
                                activity.getApplicationContext().sendBroadcast(intent);

                                dialog.dismiss();
                            }
                        });

                        // This path never sends the broadcast, so the page stays closed unless
                        // checkNetwork is called again.
                        builder.setNeutralButton("설정", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            }
                        });

                        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.create().show();

                    }
                    else {
                        // On Wi-Fi the broadcast is sent immediately with the same extras as the
                        // confirm button.
                        Intent intent = new Intent(ACTION_OPEN_PLAYER_URL);
                        intent.setPackage(activity.getPackageName());
                        intent.putExtra("url", activity.appendRequiredQueryString(url));
                        intent.putExtra("packageName", activity.getPackageName());
                        activity.getApplicationContext().sendBroadcast(intent);
                    }

                }
            });

        }

    }

    /**
     * Null before the binding connects and again after onServiceDisconnected. onDestroy uses this
     * to decide whether to unbind.
     */
    protected DownloadServiceIngang mDownloadService;

    protected ServiceConnection mDownloadServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            DYLegacyLog.e("GenericWebViewActivity", "DownloadServiceConnection.onServiceConnected() called!");
            // Assumes the binder is a DownloadService.LocalBinder whose service is a
            // DownloadServiceIngang; any other type throws ClassCastException here.
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder)service;
            mDownloadService = (DownloadServiceIngang)binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mDownloadService = null;
        }
    };

}
