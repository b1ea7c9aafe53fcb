/*
 * Hosts a configured WebView as the app's main screen and bridges it to native features.
 * Subclasses supply URLs and settings through the abstract hooks, which onCreate calls before
 * super.onCreate; onCreate then sets up the WebView, downloads, cookies and the Facebook, Naver
 * and Google sign-in clients. The first page waits on an install-referrer Single and is chosen
 * from the launching intent. Later intents, upload broadcasts, payment return links and sign-in
 * results become either a new page load or a javascript: call into the loaded page. The inner
 * GenericWebViewJavascriptMethods class exposes login, logout, token and printing calls to page
 * scripts, and several of them hop to the main looper before touching the WebView.
 */
package com.dorlero.android.lib.template.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.dorlero.android.lib.template.DorleroStackWebViewClient;
import com.dorlero.android.lib.template.DorleroWebChromeClient;
import com.dorlero.android.lib.template.JavaScriptMethods;
import com.dorlero.android.lib.template.PushDialogFragmentManager;
import com.dorlero.android.lib.template.R;
import com.dorlero.android.lib.template.VideoEnabledWebView;
import com.dorlero.android.lib.template.broadcastreceiver.DownloadCompleteReceiver;
import com.dorlero.android.lib.template.settings.AppSettings;
import com.dorlero.android.lib.template.utils.AccountManager;
import com.dorlero.android.lib.template.utils.GoogleSignInResultHandler;
import com.dorlero.android.lib.template.utils.NaverIdLoginHandler;
import com.dorlero.android.lib.template.utils.OAuthHandler;
import com.dorlero.android.lib.template.utils.PDFDocumentAdapter;
import com.dorlero.libdoyacutils.BackPressCloseHandler;
import com.dorlero.libdoyacutils.ConnectionChecker;
import com.dorlero.libdoyacutils.DYLegacyLog;
import com.dorlero.libdoyacutils.DYLog;
import com.dorlero.libdoyacutils.DorleroLogger;
import com.dorlero.libdoyacutils.RealPathUtil;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.navercorp.nid.NaverIdLoginSDK;
import com.nhn.android.naverlogin.OAuthLogin;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

abstract public class GenericWebViewActivity extends FileSelectableWebViewActivity {

    /**
     * Action checked both by actionUploadFinishReceiver and by onNewIntent; either path ends in
     * the page's readyTempFile function with the file_url extra.
     */
    public static final String ACTION_UPLOAD_FINISH = "com.dorlero.ACTION_UPLOAD_FINISH";
    /**
     * Same value as INPUT_FILE_REQUEST_CODE, so a result carrying either constant matches the file
     * branch of onActivityResult.
     */
    public static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Matched in onActivityResult, together with RESULT_OK, to deliver a picked or captured file
     * to whichever upload callback is pending.
     */
    private static final int INPUT_FILE_REQUEST_CODE = 1;

    /**
     * Every activity result is forwarded to this registry while it is non-null. It is created
     * inside the try block in onCreate, so it stays null if the SDK setup throws before that
     * point.
     */
    private CallbackManager callbackManager;
    /**
     * Assigned only when getInstallReferrer gets past its launch-count check. onDestroy ends the
     * connection when it is non-null.
     */
    private InstallReferrerClient referrerClient;
    /**
     * Fallback result for getResultUri when the returned intent carries no data string, which that
     * method treats as a fresh camera shot.
     */
    private String mCameraPhotoPath;
    /**
     * File chooser callback for Lollipop and later. onActivityResult answers it once and then sets
     * it to null, so a later result cannot reach it again.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Single-Uri counterpart of mFilePathCallback for releases before Lollipop, answered and
     * cleared the same way.
     */
    private ValueCallback<Uri> mUploadMessage;

    protected final String TAG = "GenericWebViewActivity";
    protected OAuthLogin mOAuthLoginModule;
    protected ValueCallback<Uri> uploadMessage = null;
    protected GoogleSignInClient mGoogleSignInClient;
    protected static final int REQUEST_CODE = 6384;
    private LoginManager loginManager;
    protected String naverClientId, naverClientSecret;
    /**
     * Holds the Rx subscriptions started by onCreate (install referrer) and by oAuthLoginV2.
     */
    private Set<Disposable> disposables = new HashSet<>();
    protected NaverIdLoginHandler naverIdLoginHandler;
    protected BackPressCloseHandler backPressCloseHandler;
    /**
     * Read by onResume: the loading fragment is dismissed on resume only after this flag is true.
     */
    protected boolean webViewPageFinished = false;
    protected DialogFragment loadingFragment;
    /**
     * Broadcasts whose packageName extra differs from this app's package are ignored, so an upload
     * finished for another app does not reach this page.
     */
    protected BroadcastReceiver actionUploadFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(ACTION_UPLOAD_FINISH)) {
                String packageName = getPackageName();
                if(!packageName.equals(intent.getStringExtra("packageName")))
                    return;

                String fileUrl = intent.getStringExtra("file_url");
                // JSONObject.quote wraps the URL in double quotes and escapes quotes and
                // backslashes, so the value arrives as one JavaScript string argument.
                loadUrl("javascript:readyTempFile(" + JSONObject.quote(fileUrl) + ")");
            }
        }
    };

    protected Activity webViewActivity;
    protected DownloadManager downloadManager;
    protected BroadcastReceiver downloadCompleteReceiver;
    /**
     * Created empty in onCreate; getDownloadIds hands out this same list instance, not a copy.
     */
    protected List<Long> downloadIds;
    protected static final int RC_SIGN_IN = 9001;
    /**
     * Starts as a plain Dialog from onCreate and is replaced by the exit-confirmation dialog in
     * onKeyDown. onDestroy dismisses whichever one is showing.
     */
    protected Dialog dialog;
    /**
     * Started by the settings menu item in onOptionsItemSelected, so a subclass must set it before
     * that menu is used.
     */
    protected Class<?> appSettingActivityClass;
    /**
     * Non-null for 500 ms after a back press that went back in history. A second back press inside
     * that window shows the exit dialog instead of going back again.
     */
    protected Timer timer;
    /**
     * Filled by the subclass hook of the same name. loadUrlFromIntent falls back to it, and
     * getDefaultUrl returns it for cookie setting.
     */
    protected String default_url;
    /**
     * Used by the my_letter menu item as the base URL, followed by a gcmId query parameter.
     */
    protected String my_letter_url;
    protected String my_page_url;
    protected String file_receiver_url;

    /**
     * webview 로딩이 끝났는지 여부를 반환합니다.
     */
    public boolean isWebViewPageFinished() {
        return webViewPageFinished;
    }

    /**
     * webview 로딩 완료 여부를 설정합니다.
     */
    public void setWebViewPageFinished(boolean webViewPageFinished) {
        this.webViewPageFinished = webViewPageFinished;
    }

    public DialogFragment getLoadingFragment() {
        return loadingFragment;
    }

    /**
     * The fragment set here is dismissed by onResume once the page has finished, and by onDestroy
     * if it is still resumed.
     */
    public void setLoadingFragment(DialogFragment loadingFragment) {
        this.loadingFragment = loadingFragment;
    }

    /**
     * Calls the four URL hooks in turn. onCreate runs this before super.onCreate, so the URL
     * fields are filled before any page load or cookie write reads them.
     */
    protected void readyResourceIds() {
        default_url();
        my_letter_url();
        my_page_url();
        file_receiver_url();
    }
    /**
     * These hooks return nothing. The fields with the same names are read later: default_url by
     * loadUrlFromIntent and getDefaultUrl, and the two menu URLs by onOptionsItemSelected.
     */
    protected abstract void default_url();
    protected abstract void my_letter_url();
    protected abstract void my_page_url();
    protected abstract void file_receiver_url();
    /**
     * Sent as the DY-Android-App-Version header on every load and appended as version= by
     * appendRequiredQueryString.
     */
    protected abstract String getVersion();
    /**
     * Runs first in onCreate, even before super.onCreate. Fields read later in onCreate, such as
     * naverClientId and naverClientSecret for the Naver SDK initialization, can therefore be set
     * here.
     */
    protected abstract void ready();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "WebView CREATED!!!!");
        // ready must precede readyResourceIds, and both must precede super.onCreate, because the
        // superclass setup and the rest of this method may read the values they set.
        ready();
        readyResourceIds();

        super.onCreate(savedInstanceState);

        dialog = new Dialog(this);

        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        this.downloadIds = new ArrayList<>();
        downloadCompleteReceiver = new DownloadCompleteReceiver(this);
        // Registered before the network check below returns early, so the receiver is registered
        // on every path and onDestroy can always unregister it.
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        setContentView(R.layout.activity_web_view);

        ConnectionChecker connectionChecker = new ConnectionChecker(webViewActivity);
        // When offline, the offline screen is started and setup stops here. The WebView is then
        // never looked up, which is why loadUrl, loadUrlFromIntent and onResume check webView for
        // null.
        if(!connectionChecker.isConnected()) {
            startActivity(new Intent(this, NoNetworkConnectionActivity.class));
            return;
        }

        webView = findViewById(R.id.webview);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        // Fixing text zoom at 100 keeps page text at its designed size whatever the system font
        // scale is.
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setGeolocationDatabasePath(getFilesDir().toString());
        // The setter exists only from Jelly Bean, hence the version guard.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        webView.setWebViewClient(new DorleroStackWebViewClient(this));

        View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = findViewById(R.id.videoLayout);
        LayoutInflater inflater = getLayoutInflater();
        inflater.inflate(R.layout.view_loading_video, null);

        // Shows the push message carried by the launching intent, if it has one. Later intents go
        // through the same call in onNewIntent.
        showPushDialog(getIntent());

        webView.setWebChromeClient(new DorleroWebChromeClient(this));
        // Each WebView download is handed to the system DownloadManager with the page's cookies
        // and user agent, so downloads that need the session can still be fetched. The file name
        // is guessed from the URL, Content-Disposition and MIME type, the file is saved under the
        // public Downloads folder, and the notification stays after completion.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimetype);
                request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url)); //in case you need to pass cookies
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription("Downloading file...");
                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
                Toast.makeText(getApplicationContext(), "파일 다운로드를 시작합니다.", Toast.LENGTH_LONG).show(); //Notify user
            }
        });

        // The listener only inspects short taps for connectivity and otherwise lets the WebView
        // handle the touch.
        webView.setOnTouchListener(mWebViewTouchListener);

        // The first page load waits for the referrer. On success it passes the referrer string,
        // which is empty when this is not the first launch; on error it passes null. loadUrl
        // ignores a null or empty referrer, so both fallbacks load the plain URL.
        Disposable disposable = getInstallReferrer()
                .subscribe(referrer -> loadUrlFromIntent(getIntent(), referrer),
                        throwable -> loadUrlFromIntent(getIntent(), null));
        disposables.add(disposable);

        naverIdLoginHandler = new NaverIdLoginHandler(this, webView);
        // CookieSyncManager를 생성해야 쿠키 설정 시 동기화 과정에서 발생하는 문제를 예방할 수 있다.
        CookieSyncManager.createInstance(this);
        // Both cookies are written only on Lollipop and later, and only for the default URL's
        // host. A page from another host does not receive them.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setCookie(getDefaultUrl(), "androidAppVersion=318; path=/");

            // gcmId comes from the stored app settings. Page scripts can read it as a cookie, and
            // the menu items send it as a query parameter.
            String contents = "gcmId=" + AppSettings.Companion.getSettings(this).getGcmId() + "; path=/";
            CookieManager.getInstance().setCookie(getDefaultUrl(), contents);
        }

        // Facebook setup is wrapped so that any exception is only logged. loginManager and
        // callbackManager then stay null for the rest of the activity.
        try {
            FacebookSdk.sdkInitialize(getApplicationContext());
            AppEventsLogger.activateApp(getApplication());
            FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_INFO);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_RAW_RESPONSES);

            callbackManager = CallbackManager.Factory.create();

            loginManager = LoginManager.getInstance();
            // A successful login triggers a Graph "me" request for the listed fields. Its JSON and
            // the access token are then passed together to the page's checkFacebookId function.
            loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(final LoginResult loginResult) {
                    final String accessToken = loginResult.getAccessToken().getToken();
                    DYLog.Companion.d(TAG, "AccessToken received");
                    GraphRequest request = GraphRequest.newMeRequest(
                            loginResult.getAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(
                                        JSONObject object,
                                        GraphResponse response) {
                                    // A Graph error is only logged, and the page receives no call
                                    // in that case.
                                    if(response.getError() != null) {
                                        DYLog.Companion.e(TAG, response.getError().getErrorMessage());
                                    } else {
                                        DYLog.Companion.e(TAG, object.toString());
                                        // 값을 JS 문자열 리터럴로 이스케이프하여 전달
                                        loadUrl("javascript:facebookLogin.checkFacebookId(" + JSONObject.quote(object.toString()) + ", " + JSONObject.quote(accessToken) + ")");
                                    }
                                }
                            });
                    Bundle parameters = new Bundle();
                    // picture.width(250) asks for a profile picture 250 pixels wide, and locale
                    // ko_KR sets the locale for the returned fields.
                    parameters.putString("fields", "id,name,email,birthday,gender,picture.width(250)");
                    parameters.putString("locale", "ko_KR");
                    request.setParameters(parameters);
                    request.executeAsync();
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException e) {
                    DYLog.Companion.e(TAG, e.getMessage(), e);
                }
            });
        } catch (Exception e) {
            DYLog.Companion.e(TAG, e.getMessage(), e);
        }


        // 네이버 아이디로 로그인 초기화 Naver 아이디로 로그인
        NaverIdLoginSDK.INSTANCE.initialize(this, naverClientId, naverClientSecret, getResources().getString(R.string.app_name));

        // Google 구글 로그인 초기화
        DYLog.Companion.e(TAG, "getString(R.string.google_oauth_client_id)="+getString(R.string.google_oauth_client_id));
        // The same client id string is used both for the server auth code and the ID token, and
        // email is requested too. The result returns through onActivityResult under RC_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(getString(R.string.google_oauth_client_id))
                .requestIdToken(getString(R.string.google_oauth_client_id))
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    /**
     * Emits the install referrer as a query string, only on the first launch. With launchCount
     * above 1 it emits "" at once. Otherwise it connects to the referrer service: OK emits the
     * referrer, FEATURE_NOT_SUPPORTED and SERVICE_UNAVAILABLE emit "", and a RemoteException emits
     * an error. Other response codes emit nothing, which leaves the Single pending.
     */
    private Single<String> getInstallReferrer() {
        return Single.create(emitter -> {
            int launchCount = AppSettings.Companion.getSettings(this).getLaunchCount();

            // 첫 실행이 아니면 설치 리퍼러를 조회하지 않음
            if(launchCount > 1) {
                // For example, launchCount 2 gives "", and loadUrl then appends nothing to the
                // first URL.
                emitter.onSuccess("");
                return;
            }

            referrerClient = InstallReferrerClient.newBuilder(this).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            // Connection established.
                            ReferrerDetails response = null;
                            try {
                                response = referrerClient.getInstallReferrer();

                                String referrerUrl = response.getInstallReferrer();
                                long referrerClickTime = response.getReferrerClickTimestampSeconds();
                                long appInstallTime = response.getInstallBeginTimestampSeconds();
                                boolean instantExperienceLaunched = response.getGooglePlayInstantParam();

                                DYLog.Companion.e(TAG, "설치, " + referrerUrl);

                                // The raw referrer string is emitted as is. loadUrl appends it
                                // directly after "?" or "&", so it is expected to already be in
                                // key=value form.
                                emitter.onSuccess(referrerUrl);
                            } catch (RemoteException e) {
                                emitter.onError(e);
                            }
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            // API not available on the current Play Store app.
                            emitter.onSuccess("");
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            // Connection couldn't be established.
                            emitter.onSuccess("");
                            break;
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DYLog.Companion.e(TAG, "onConfigurationChanged() called!");
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returns the camera photo path when the intent is null or has an empty data string, and null
     * if no photo path is set either. Before Lollipop a picked item is converted to a real file
     * path prefixed with "file:". From Lollipop on, the content URI string is used unchanged.
     */
    private Uri getResultUri(Intent data) {
        Uri result = null;
        if (data == null || TextUtils.isEmpty(data.getDataString())) { // 미디어가 선택되지 않았으면 카메라에서 바로 촬영한 것으로 판단
            if (mCameraPhotoPath != null) {
                result = Uri.parse(mCameraPhotoPath);
            }
        } else {
            String filePath = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ?
                    "file:" + RealPathUtil.getRealPath(GenericWebViewActivity.this, data.getData()) :
                    data.getDataString();

            result = Uri.parse(filePath);
        }
        return result;
    }

    /**
     * Facebook, Google 로그인 및 파일 선택(카메라 포함) 결과를 처리합니다.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every result first reaches the superclass and the Facebook callback manager. A Google
        // sign-in result is then routed by RC_SIGN_IN, and the file branch below handles the
        // upload callbacks.
        DYLog.Companion.d(TAG, "onActivityResult called.");
        super.onActivityResult(requestCode, resultCode, intent);

        if(callbackManager != null) callbackManager.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
            handleSignInResult(task);
        }

        // Any other combination falls to the else branch, which answers pending callbacks with
        // null and clears them. For example, a cancelled chooser (RESULT_CANCELED) or a Google
        // sign-in result releases the page's file input with no file.
        if (requestCode == INPUT_FILE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Returning here leaves mUploadMessage untouched. Only the callback for the
                // running platform level is expected to be set.
                if (mFilePathCallback == null) {
                    return;
                }

                // Always a one-element array. If getResultUri finds nothing, the page receives an
                // array holding one null.
                Uri[] results = new Uri[] { getResultUri(intent) };
                mFilePathCallback.onReceiveValue(results);
                mFilePathCallback = null;
            } else {
                if (mUploadMessage == null) {
                    return;
                }
                Uri result = getResultUri(intent);
                DYLog.Companion.d(this.getClass().getName(),"openFileChooser : "+result);
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        } else {
            if (mFilePathCallback != null) mFilePathCallback.onReceiveValue(null);
            if (mUploadMessage != null) mUploadMessage.onReceiveValue(null);
            mFilePathCallback = null;
            mUploadMessage = null;
        }
    }

    /**
     * Hands the finished task and the WebView to GoogleSignInResultHandler, which reports the
     * sign-in outcome to the page.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        DYLog.Companion.e(TAG, "handleSignInResult() called!");
        GoogleSignInResultHandler.Companion.handle(completedTask, webView);
    }

    /**
     * 현재 실행된 activity 가 최상단 (TOP) 이면서 기존 activity 이면
     * 생성하지 않고 호출만 발생
     *
     * 다른 푸쉬리시버 또는 서비스로부터 추가적으로 호출된 경우 처리
     */
    @Override
    public void onNewIntent(Intent intent) {
        // Dispatch follows the intent action. ACTION_UPLOAD_FINISH calls readyTempFile.
        // ACTION_VIEW is sorted by the scheme prefix of the data URI. Any other non-null action
        // does nothing, and no action at all means a push message followed by a URL load.
        DYLog.Companion.e(TAG, "onNewIntent called.");
        super.onNewIntent(intent);

        // handle intent every-time
        String action = intent.getAction();
        if (action != null) {
            if (action.equals(ACTION_UPLOAD_FINISH)) {
                String fileUrl = intent.getStringExtra("file_url");
                // Unlike the broadcast receiver, this path does not check the packageName extra;
                // it only skips a missing file_url.
                if(fileUrl != null) {
                    DYLog.Companion.e(TAG, "intent has String property 'file_url': "+ fileUrl);
                    loadUrl("javascript:readyTempFile(" + JSONObject.quote(fileUrl) + ")");
                }
            } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                Uri response = intent.getData();

                // String.valueOf turns a null data URI into "null", so these prefix checks never
                // throw. Such an intent falls through to loadUrlFromIntent, which then uses the
                // url extra or default_url.
                if (String.valueOf(response).startsWith("doyacisp")) { // ISP결제
                    // The result query value picks the page callback: "success" calls
                    // doPostProcess, "cancel" calls doCancelProcess, and anything else, including
                    // a missing parameter, calls doNoteProcess.
                    String paymentResult = response.getQueryParameter("result");
                    if("success".equals(paymentResult))  {
                        loadUrl("javascript:doPostProcess();");
                    } else if("cancel".equals(paymentResult)) {
                        loadUrl("javascript:doCancelProcess();");
                    } else {
                        loadUrl("javascript:doNoteProcess();");
                    }
                } else if (String.valueOf(response).startsWith("doyacaccount")) {  // AccountTransfer -  계좌이체
                } else if (String.valueOf(response).startsWith("doyacpaypin")) { // PayPIN
                    loadUrl( "javascript:doPostProcess();" );
                } else if (String.valueOf(response).startsWith("doyacpaynow")) { // PAYNOW -  Samsung Pay
                } else { // 앱 링크(<applink_scheme>://webview?url=...)는 열려 있는 웹뷰에서 연다
                    loadUrlFromIntent(intent, null);
                }
            }
        } else {
            // action 이 없는 Intent: 푸시 메시지 처리 후 URL 로드
            DYLog.Companion.e(TAG, "message in intent:" + intent.getStringExtra("message"));
            // showPushDialog runs before the load, so a push dialog opens over the page being
            // loaded.
            showPushDialog(intent);

            loadUrlFromIntent(intent, null);
        }
    }


    @Override
    protected void onResume() {
        DYLog.Companion.e(TAG, "onResume() called!");
        super.onResume();
        // The handler is fetched on every resume. Before the first resume it is null, and
        // onBackPressed then falls back to finish.
        backPressCloseHandler = BackPressCloseHandler.getInstance(this);

        if(webView != null) {
            webView.onResume();

            // expiresIn is read as epoch milliseconds via new Date(long). For example, a value
            // 1000 ms after the epoch gives a 1970 date, which counts as expired. A value of 0
            // means no expiry is recorded and skips the check.
            OAuthHandler.TokenUtils tokenUtils = OAuthHandler.getInstance(this).tokenUtils();
            if(tokenUtils.accessToken() != null && tokenUtils.expiresIn() > 0 && new Date(tokenUtils.expiresIn()).before(new Date())) { // 만료
                Toast.makeText(this, "페이지를 불러오는 중입니다.", Toast.LENGTH_SHORT).show();

                // Clears the expired token and expiry, flags the token for cookie handling, and
                // then reloads so the page is fetched again without the old token.
                tokenUtils.accessToken(null);
                tokenUtils.expiresIn(0L);
                tokenUtils.setTokenOnCookie(true);
                DYLog.Companion.e("RELOAD", "CASE 2");
                webView.reload();
            }

            // Runs on every resume that has a WebView, including right after the expired branch
            // set it to true.
            tokenUtils.setTokenOnCookie(false);
        }

        // The loading fragment is dismissed only once the page has reported it finished. Until
        // then it stays up across resumes.
        if(webViewPageFinished && loadingFragment != null) {
            loadingFragment.dismiss();
        }
    }

    // WebView 에 OnTouchListener 설정
    private View.OnTouchListener mWebViewTouchListener = new View.OnTouchListener() {
        // A touch of at most 100 ms counts as a tap. For example, down at 1000 and up at 1080
        // gives 80, which is a tap and gets the connectivity check; up at 1150 gives 150, which is
        // ignored.
        private static final long MAX_TOUCH_DURATION = 100; // 단위: ms
        private long mDownTime;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: // 터치 시작
                    mDownTime = event.getEventTime();
                    break;
                case MotionEvent.ACTION_UP: // 터치 종료
                    if ((event.getEventTime() - mDownTime) <= MAX_TOUCH_DURATION) {
                        ConnectionChecker connectionChecker = new ConnectionChecker(getApplicationContext());
                        if(!connectionChecker.isConnected()) {

                            Intent intent = new Intent(getApplicationContext(), NoNetworkConnectionActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                            // Returning true consumes the up event, so the page never sees a tap
                            // made while offline. SINGLE_TOP reuses the offline screen if it is
                            // already on top.
                            return true;
                        }
                        // performClick reports the tap for accessibility. The method still returns
                        // false below, so the WebView also handles the touch.
                        v.performClick();
                    }
                    break;
                case MotionEvent.ACTION_MOVE: // 터치 좌표 변동
                    break;
                default:
                    break;
            }
            return false; // We do not want to prevent touch events here
        }
    };


    @Override
    protected void onPause() {
        super.onPause();
        DYLog.Companion.e(TAG, "onPause called!");
        // Calls the page's own video-pause function before the WebView itself is paused, so
        // playing media stops while the activity is in the background.
        loadUrl("javascript:invokeYouTubeFunction('pauseVideo')");
        if(webView != null)
            webView.onPause();
        // Cookie syncing is stopped on every pause.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onBackPressed() {
        // Tries three things in order: go back in the page history; if the activity is not the
        // task root, use the default back behaviour, which finishes back to the previous activity;
        // otherwise use the close handler, or finish directly when no handler exists yet.
        DYLog.Companion.e(TAG, "onBackPressed() called!");
        if (webView != null && webView.canGoBack()) {
            DYLog.Companion.e(TAG, "CASE 1");
            webView.goBack();
        } else {
            if (!isTaskRoot()) {
                DYLog.Companion.e(TAG, "CASE 2");
                super.onBackPressed();
            } else {
                DYLog.Companion.e(TAG, "CASE 3");
                if(backPressCloseHandler != null) {
                    DYLog.Companion.e(TAG, "CASE 3-1");
                    backPressCloseHandler.onBackPressed();
                } else {
                    DYLog.Companion.e(TAG, "CASE 3-2");
                    finish();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The menu items from R.menu.main are handled in onOptionsItemSelected.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu selection returns true, including ids not listed here, so the selection never
        // reaches the superclass.
        int id = item.getItemId();

        if(id == R.id.my_letter){

            // The base URL is followed by "?gcmId=", so it must not already hold a query string.
            // For example, base "/my/letters" gives "/my/letters?gcmId=<id>", which loadUrl then
            // prefixes with the domain.
            loadUrl( my_letter_url + "?gcmId="+ AppSettings.Companion.getSettings(this).getGcmId());
        }
        else if (id == R.id.my_page){

            loadUrl( my_page_url + "?gcmId="+ AppSettings.Companion.getSettings(this).getGcmId());
        }
        else if(id == R.id.menu_settings){

            startActivity(new Intent(this, appSettingActivityClass));

        } else if(id == R.id.menu_exit){

            finish();
        }

        return true;
    }

    /**
     * A null current URL, as before the first load, gives false. Otherwise this is a plain
     * substring test against R.string.url__root_path, so any URL containing that text counts as
     * the root path.
     */
    protected boolean isRootPath() {
        if(webView.getUrl() == null)
            return false;
        Uri uri = Uri.parse(webView.getUrl());
        String url = uri.toString();

        return url.contains(getString(R.string.url__root_path));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key handling here runs before onBackPressed. Returning super.onKeyDown lets the
        // framework still deliver onBackPressed on key-up, while returning true consumes the
        // press.
        DYLog.Companion.e(TAG, "onKeyDown() called!!!!!!!!");

        DYLog.Companion.e(TAG,"KeyEvent.KEYCODE_BACK ==>> "+KeyEvent.KEYCODE_BACK);
        DYLog.Companion.e(TAG,"keyCode ==>> "+keyCode);

        if (webView != null) {

            // With no history and a URL outside the root path, the key goes straight to the
            // default handling and so to onBackPressed.
            if(keyCode == KeyEvent.KEYCODE_BACK
                    && !webView.canGoBack()
                    && !isRootPath()
                    ){
                DYLog.Companion.e("????????????","?????????????");
                return super.onKeyDown(keyCode, event);
            }

            else if (keyCode == KeyEvent.KEYCODE_BACK  && webView.canGoBack()) {
                webView.stopLoading();

                DYLog.Companion.e(TAG,"앱 종료 다이얼로그 출현 가능 상태");
                if(timer == null){
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            DYLog.Companion.e(TAG,"대기시간 종료! 타이머 작업 실행!");
                            // Runs on the Timer's own thread and only clears the field, which ends
                            // the window in which a second press opens the exit dialog.
                            timer = null;

                        }
                    };

                    timer = new Timer();
                    timer.schedule(timerTask,500);
                    webView.stopLoading();
                    webView.goBack();
                    return true;
                }

                else {
                    timer.cancel();
                    timer = null;

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("앱을 종료하시겠습니까?")
                            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                        // finishAffinity closes every activity below this one that
                                        // shares its affinity. It exists from Jelly Bean, and
                                        // older releases fall back to finishing only this
                                        // activity.
                                        finishAffinity();
                                    } else {
                                        finish();
                                    }
                                }
                            })
                            .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    // Storing the dialog in the field lets onDestroy dismiss it if the activity
                    // goes away while it is showing.
                    dialog = builder.create();

                    // 다이얼로그 노출
                    dialog.setCancelable(false);

                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    // The dialog is shown and then the default handling still runs, so
                    // onBackPressed follows on key-up while the dialog is visible.
                    return super.onKeyDown(keyCode, event);

                }

            }


        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Does nothing below Android O, because FragmentManager.getFragments exists only from O. It
     * walks each fragment's child manager recursively, so nested dialog fragments are dismissed
     * too, and it uses dismissAllowingStateLoss so dismissal still works after the state has been
     * saved.
     */
    public static void dismissAllDialogs(FragmentManager fm) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Dismissing matching dialog first and
            // preparing the list of fragments distinct from dialog fragments.
            List<Fragment> fragmentList = fm.getFragments();
            if (fragmentList == null) return;

            for (Fragment fragment : fragmentList) {
                if (fragment instanceof DialogFragment) {
                    DialogFragment dialogFragment = (DialogFragment) fragment;
                    dialogFragment.dismissAllowingStateLoss();
                }
                FragmentManager childFragmentManager = fragment.getChildFragmentManager();
                if (childFragmentManager != null) {
                    dismissAllDialogs(childFragmentManager);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering cannot fail for being unregistered here, because onCreate registers the
        // receiver before any early return.
        unregisterReceiver(downloadCompleteReceiver);

        // Only a resumed loading fragment is dismissed. One that was already stopped is left to
        // its own lifecycle.
        if(loadingFragment != null && loadingFragment.isResumed()) {
            loadingFragment.dismiss();
        }

        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Ends the referrer service connection that getInstallReferrer opened on the first launch.
        if(referrerClient != null) {
            referrerClient.endConnection();
        }
    }

    /**
     * Opens the push dialog only when the intent has a message extra. An intent whose hasPopped
     * extra is true is skipped.
     */
    protected void showPushDialog(Intent intent) {
        if(intent.getStringExtra("message") != null &&
                !intent.getBooleanExtra("hasPopped", false)) {
            PushDialogFragmentManager pushDialogFragmentManager =
                    new PushDialogFragmentManager(this, webViewActivity.getClass());
            pushDialogFragmentManager.openPopPushDialog(intent);
        }
    }

    /**
     * Picks the URL in priority order: the INITIALIZE_DOWNLOADABLE_DEVICES action extra opens a
     * fixed device page; a data URI opens its url query parameter or the whole URI; otherwise the
     * url extra or default_url is used. Only this last path gets the install-history query added.
     */
    protected void loadUrlFromIntent(Intent intent, String referrerUrl) {
        if (webView == null) return;

        String intentAction = intent.getStringExtra("action");
        if (intentAction != null && "INITIALIZE_DOWNLOADABLE_DEVICES".equals(intentAction)) {
            loadUrl(getResources().getString(R.string.domain) + "/mobile_ingang/08milk/devicesInitialization.php", referrerUrl);
        } else if(intent.getData() != null) { // getData()가 있을 경우 무조건 url 보여주도록
            DYLog.Companion.e(TAG, "intent.getData() = "+ intent.getData());
            String url = intent.getData().getQueryParameter("url");

            if(url == null) {
                String dataUrl = intent.getData().toString();
                // A data URI without a url parameter is loaded whole, unless it is a javascript
                // URL, in which case default_url is loaded instead.
                loadUrl(isJavascriptUrl(dataUrl) ? default_url : dataUrl, referrerUrl);
            } else {
                DYLog.Companion.e(TAG, "loadUrlFromIntent::url = "+ url);
                // http 로 시작되지 않는 url 은 도메인 변수 붙임
                if(!url.startsWith("http")) {
                    url = getString(R.string.domain) + url;
                }
                loadUrl(url, referrerUrl);
            }
        } else {
            String targetUrl = intent.getStringExtra("url");
            // A missing url extra or a javascript URL falls back to default_url, so an intent
            // extra cannot run script in the page through this path.
            if(targetUrl == null || isJavascriptUrl(targetUrl))
                targetUrl = default_url;

            targetUrl = appendRequiredQueryString(targetUrl);
            DYLog.Companion.d(TAG, "loadUrlFromIntent() will load url: " + targetUrl);

            loadUrl(targetUrl, referrerUrl);
        }
    }

    /**
     * Matches on the bare prefix "javascript", without the colon. Null gives false.
     */
    private static boolean isJavascriptUrl(String url) {
        return url != null && url.startsWith("javascript");
    }

    /**
     * Entry point for the javascript: calls used throughout this file. It never appends a
     * referrer.
     */
    public void loadUrl(String url) {
        loadUrl(url, null);
    }

    public void loadUrl(String url, String referrer) {
        if(webView == null) return;

        if(referrer != null && !referrer.isEmpty()) {
            String joinStr = url.contains("?") ? "&" : "?";
            url = url + joinStr + referrer;
        }

        if(!url.startsWith("http") && !url.startsWith("javascript")) {
            DYLog.Companion.e(TAG,"loadUrl ==>> "+url);
            url = getString(R.string.domain) + "/" + url;
        }

        DYLog.Companion.e(TAG,"loadUrl ==>> "+url);

        webView.loadUrl(url, getAdditionalHeader());
    }

    /**
     * Builds a new map on every load, so the headers hold the current version and instance token
     * each time.
     */
    protected Map<String, String> getAdditionalHeader() {
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("DY-Android-App-Version", getVersion());
        headerMap.put("DY-Google-Instance-Id", FirebaseInstanceId.getInstance().getToken());
        return headerMap;
    }

    /**
     * SINGLE_TOP reuses this activity when it is on top, and the action-less intent then reaches
     * onNewIntent's push branch. With no extras, it skips the dialog and loads default_url with
     * the install-history query added.
     */
    protected void backToWebViewActivity() {
        Intent i = new Intent(webViewActivity, webViewActivity.getClass());
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    public String appendRequiredQueryString(String url) {
        AppSettings.Companion.getSettings(this);
        final String st = "?";
        final String amp = "&";
        String appendedUrl = url;

        String prefix = st;
        if (appendedUrl.contains(prefix)) {
            prefix = amp;
        }

        // 정책 상 append 하고자 하는 쿼리스트링이 이미 있다면 append 하지 않음
        Uri uri = Uri.parse(url);
        DYLegacyLog.e("uri.getQueryParameter(\"registerInstallHistory\")", uri.getQueryParameter("registerInstallHistory"));
        // When the parameter is already present, the URL is returned unchanged, so the version is
        // not appended a second time either.
        if(uri.getQueryParameter("registerInstallHistory") != null) {
            return url;
        }
        DYLegacyLog.e("baseUrl", url);

        SharedPreferences pref = getSharedPreferences("appSettings", Activity.MODE_PRIVATE);
        boolean isNeedUpdateHistory = pref.getBoolean("needRegisterInstallHistory", false);
        String needUpdateInstallHistory = "&version="+getVersion();

        appendedUrl += (prefix + "registerInstallHistory=" + isNeedUpdateHistory + needUpdateInstallHistory);

        return appendedUrl;
    }

    /**
     * Reports whether the package manager knows the package name. A NameNotFoundException means it
     * is not installed and returns false, after printing the stack trace.
     */
    public static boolean isPackageInstalled(Context ctx, String pkgName) {
        try {
            ctx.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds and shows a two-button dialog at once. It is not stored in the dialog field, so
     * onDestroy does not dismiss it.
     */
    public void showAlert(String message, String positiveButton, DialogInterface.OnClickListener positiveListener,
                          String negativeButton, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(positiveButton, positiveListener);
        builder.setNegativeButton(negativeButton, negativeListener);
        builder.show();
    }

    public String getDefaultUrl() {
        return default_url;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    public List<Long> getDownloadIds() {
        return downloadIds;
    }

    public class GenericWebViewJavascriptMethods extends JavaScriptMethods {

        public GenericWebViewJavascriptMethods(GenericWebViewActivity activity, Class<?> appSettingActivityClass) {
            super(activity, appSettingActivityClass);
        }

        @JavascriptInterface
        public void closeNaverLoginLoading() {
        }

        /**
         * The SDK's sign-in screen is started on the UI thread, and its outcome goes to the
         * callback owned by naverIdLoginHandler.
         */
        @JavascriptInterface
        public void naverLogin() {
            webViewActivity.runOnUiThread(() -> {
                NaverIdLoginSDK.INSTANCE.authenticate(webViewActivity, naverIdLoginHandler.getLoginCallback());
            });
        }

        /**
         * Logs out of the Naver SDK on the bridge thread, then reloads the page on the main thread
         * so it reflects the signed-out state.
         */
        @JavascriptInterface
        public void naverLogout() {
            NaverIdLoginSDK.INSTANCE.logout();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    DYLog.Companion.e("RELOAD", "CASE 3");
                    GenericWebViewActivity.this.webView.reload();
                }
            });
        }

        @JavascriptInterface
        public void reloadTest() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    DYLog.Companion.e("RELOAD", "CASE 4");
                    GenericWebViewActivity.this.webView.reload();
                }
            });
        }

        /**
         * The login result returns through onActivityResult to callbackManager and then to the
         * callback registered in onCreate, which ends in the page's checkFacebookId.
         */
        @JavascriptInterface
        public void facebookLogin() {
            loginManager.logInWithReadPermissions(webViewActivity, Arrays.asList("public_profile", "email"));
        }


        @JavascriptInterface
        public void facebookLogout() {
            loginManager.logOut();
        }


        /**
         * Starts the Google sign-in screen. Its result comes back to onActivityResult under
         * RC_SIGN_IN and is then passed to handleSignInResult.
         */
        @JavascriptInterface
        public void googleLogin() {
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }

        @Deprecated
        @JavascriptInterface
        public void oAuthLogin(String accessToken, String refreshToken, final String moveTo) {
            DYLog.Companion.e(TAG, "accessToken ==>> " + (accessToken != null ? "(present)" : null));
            DYLog.Companion.e(TAG, "refreshToken ==>> " + (refreshToken != null ? "(present)" : null));
            DYLog.Companion.e(TAG, "moveTo ==>> "+moveTo);
            OAuthHandler.getInstance(GenericWebViewActivity.this).tokenUtils()
                    .accessToken(accessToken)
                    .refreshToken(refreshToken);
            new AccountManager(GenericWebViewActivity.this)
                    .login(new AccountManager.LoginCallback() {
                        @Override
                        public void onSuccess() {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    GenericWebViewActivity.this.webView.loadUrl("javascript:onAndroidLoginSuccess('"+moveTo+"')");
                                }
                            });
                        }

                        @Override
                        public void onFail(Throwable error) {
                            DYLog.Companion.e(TAG, error.getMessage(), error);
                        }
                    });
        }

        @JavascriptInterface
        public void oAuthLoginV2(String jsonValue, final String moveTo) {
            Disposable disposable = new AccountManager(webViewActivity)
                    .loginV2(jsonValue)
                    .subscribe(() -> {
                        Intent i = new Intent(webViewActivity, webViewActivity.getClass());
                        i.putExtra("url", moveTo);
                        startActivity(i);
                        finish();
                    }, throwable -> DYLog.Companion.e(TAG, throwable.getMessage(), throwable));
            disposables.add(disposable);
        }

        @JavascriptInterface
        public void logout() {
            DYLog.Companion.e(TAG, "LOGOUT!!!!!!!!!!!!!!!!!!");
            new AccountManager(GenericWebViewActivity.this).logout();
            Intent intent = new Intent(GenericWebViewActivity.this, webViewActivity.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(intent);
        }

        @Deprecated
        @JavascriptInterface
        public void getGcmId() {
            DYLog.Companion.d(TAG, "getGcmId() called!");

            com.dorlero.android.lib.template.LoginManager mLoginManager = new com.dorlero.android.lib.template.LoginManager(GenericWebViewActivity.this.webView.getContext());
            mLoginManager.checkLoginStatusAsync(new com.dorlero.android.lib.template.LoginManager.CheckLoginStatusCallback() {
                @Override
                public void onSuccess(com.dorlero.android.lib.template.LoginManager.LoginResult result) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            DYLog.Companion.e("RELOAD", "CASE 1");

                            GenericWebViewActivity.this.webView.reload();
                        }});
                }

                @Override
                public void onFail(com.dorlero.android.lib.template.LoginManager.LoginResult result) {
                }
            });
        }

        @JavascriptInterface
        public void autoLogin() {
            DYLog.Companion.e(TAG, "autoLogin!!!!!!!!!!!!!!!!!!");
            DorleroLogger.e(TAG, "autoLogin!!!!!!!!!!!!!!!!!!");

            String refreshToken = OAuthHandler.getInstance(activity).tokenUtils().refreshToken();

            if(refreshToken == null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    GenericWebViewActivity.this.loadUrl("javascript:androidAutoLoginCallback(false)");
                });
                return;
            }

            DYLog.Companion.e(TAG, "autoLogin!!!!!!!!!!!!!!!!!! / refresh token present");
            new AccountManager(activity)
                    .login(new AccountManager.LoginCallback() {
                        @Override
                        public void onSuccess() {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                GenericWebViewActivity.this.loadUrl("javascript:androidAutoLoginCallback(true)");
                            });
                        }

                        @Override
                        public void onFail(Throwable error) {
                            DYLog.Companion.d(TAG, error.getMessage());
                            DYLog.Companion.e(TAG, error.getMessage(), error);
                            new Handler(Looper.getMainLooper()).post(() -> {
                                GenericWebViewActivity.this.loadUrl("javascript:androidAutoLoginCallback(false, '"+ error.getMessage() +"')");
                            });
                        }
                    });
        }

        @JavascriptInterface
        public String fcmToken() {
            return FirebaseInstanceId.getInstance().getToken();

        }

        @JavascriptInterface
        public void printPdf(final String pdfUrl) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    // Get a PrintManager instance
                    PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);

                    // Set job name, which will be displayed in the print queue
                    String jobName = getString(R.string.app_name) + " Document";

                    // Start a print job, passing in a PrintDocumentAdapter implementation
                    // to handle the generation of a print document
                    try {
                        printManager.print(jobName, new PDFDocumentAdapter(new URL(pdfUrl)), new PrintAttributes.Builder().build());
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

}
