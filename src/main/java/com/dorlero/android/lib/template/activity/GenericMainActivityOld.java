/*
 * Drives an app's launch screen: once permission is granted it runs a network check, a Firebase
 * instance-ID check, automatic login and an app version check as one sequential RxJava chain,
 * writing progress or error text into a status bar. After that chain it moves to the activity
 * named by the subclass. Two boolean gates, mUpdateChecked and mRevisionChecked, are shared by the
 * Rx chain, the callback-style methods and the dialogs. goToNextActivity reads those gates to
 * decide whether to check for an update, apply database structure revisions fetched from the
 * server, or start the next screen. The last executed revision and last version code are kept in
 * AppSettings, so each launch resumes from the stored revision. Two dialog fragments show the
 * update notice: one calls back into goToNextActivity, the other completes the Rx chain through an
 * emitter it holds.
 */
package com.dorlero.android.lib.template.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlero.android.lib.permissionrequester.RxPermissionRequiredActivity;
import com.dorlero.android.lib.template.R;
import com.dorlero.android.lib.template.SessionNetworker;
import com.dorlero.android.lib.template.domain.DatabaseBuilder;
import com.dorlero.android.lib.template.domain.DatabaseManager;
import com.dorlero.android.lib.template.domain.entity.AndroidAppVersion;
import com.dorlero.android.lib.template.domain.entity.AndroidDbStructureRevision;
import com.dorlero.android.lib.template.domain.service.AndroidAppVersionService;
import com.dorlero.android.lib.template.domain.service.AndroidDbStructureRevisionService;
import com.dorlero.android.lib.template.push.SaveFcmIdReceiver;
import com.dorlero.android.lib.template.settings.AppSettings;
import com.dorlero.android.lib.template.utils.AccountManager;
import com.dorlero.libdoyacutils.ConnectionChecker;
import com.dorlero.libdoyacutils.DYLegacyLog;
import com.dorlero.libdoyacutils.UtilityFunctions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Callable;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Callback;

/**
 * Subclasses supply the next activity class and the database preparation. Each startup step is a
 * protected method returning a Completable or Single, and each has an onSubscribe___ hook that
 * sets its status text, so a subclass can replace single steps without rebuilding the chain.
 */
@Deprecated
public abstract class GenericMainActivityOld extends RxPermissionRequiredActivity {
    private static final String TAG = "GenericMainActivity";
    private static final long TIMER_DELAY = 100;
    // 퍼미션 체크 상태
    private boolean mPermissionAllowed = false;
    // 인터넷 연결 체크 상태
    private boolean mConnected = false;
    // Fcm 토큰 등록 상태
    private boolean mFcmRegistered = false;
    // 앱 업데이트 체크 상태
    @Deprecated
    private boolean mUpdateChecked = false;
    private boolean mTimerExpired = false;
    // DB 리비전 체크 상태
    private boolean mRevisionChecked = false;
    /**
     * The one line of progress and error text on this screen. updateStatusBar writes to it from
     * any thread; checkPermission, the login callbacks and checkDeviceIsRegistered set it
     * directly.
     */
    private TextView mStatusBar;
    // DB 관리자
    protected DatabaseManager mDatabaseManager;
    // 네트워크 상태 확인기
    private ConnectionChecker mConnectionChecker;
    private SaveFcmIdReceiver mSaveFcmIdReceiver;
    private ProgressDialog loadingDialog;
    /**
     * Every subscription added here is disposed in onDestroy, so a startup chain still waiting on
     * the network or on a dialog stops delivering callbacks once the activity is gone. The field
     * is protected so subclasses can register their own subscriptions.
     */
    protected Set<Disposable> disposables = new HashSet<>();

    // 로그인 가능한 상태인지 확인
    private boolean isAutoLoginPrepared() {
        // mConnected is set by the network step. mFcmRegistered is set by the FCM step, by the
        // continue choice in its dialog, or by checkDeviceIsRegistered. Until both are true,
        // processAutoLogin does nothing and processAutoLoginRx fails.
        DYLegacyLog.e(TAG, "mConnected ==>> " + mConnected);
        DYLegacyLog.e(TAG, "mFcmRegistered ==>> " + mFcmRegistered);
        return mConnected && mFcmRegistered;
    }

    /**
     * The order matters: the layout must be set before the status bar is looked up,
     * prepareDatabase runs before any revision check touches the database, and the connection
     * checker is created before the network steps in onPermissionAllowed need it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 시스템이 복원한 업데이트 창(화면 회전, 프로세스 복원)은 버전과 기다리던 확인을 잃었으므로 치운다.
        // 다시 시작되는 실행 확인이 새 창을 띄운다.
        Fragment restoredUpdateDialog = getFragmentManager().findFragmentByTag("updateRequiredDialog");
        if (restoredUpdateDialog != null) {
            // commitNowAllowingStateLoss removes the fragment synchronously, so a later
            // findFragmentByTag in the version check no longer sees the stale copy. The state-loss
            // variant is used because the removed dialog is discarded anyway.
            getFragmentManager().beginTransaction().remove(restoredUpdateDialog).commitNowAllowingStateLoss();
        }

        String userId = AppSettings.Companion.getSettings( this).getUserId();
        // A Crashlytics user ID is set only when a non-empty ID is stored; otherwise reports are
        // sent without one.
        if(userId != null && !userId.isEmpty()) {
            FirebaseCrashlytics.getInstance().setUserId(userId);
        }

        setContentView(R.layout.activity_main);

        mStatusBar = findViewById(R.id.status_bar);

        // 데이터베이스 준비
        prepareDatabase();

        // 시간 동기화
        AppSettings.Companion.getSettings(this).syncTime();

        // Firebase 초기화
        FirebaseApp.initializeApp(this);

        mConnectionChecker = new ConnectionChecker(this);
    }

    @Override
    protected void checkPermission() {
        // Shows the permission status text before the superclass runs its own permission check.
        mStatusBar.setText("앱 실행에 필요한 권한 체크 중...");
        super.checkPermission();
    }

    /**
     * The activity that goToNextActivity starts once both the update gate and the revision gate
     * are passed; it receives the data URI of this activity's launch intent.
     */
    protected abstract Class<?> _nextActivity();

    /**
     * Subclass hook called from onCreate after the status bar is found and before time sync and
     * Firebase initialization.
     */
    protected abstract void prepareDatabase();

    /**
     * Runs at subscription time, after the network step reports a connection. It completes even
     * when the revision check throws IllegalStateException, which is only sent to Crashlytics, so
     * database reset problems do not stop the chain here.
     */
    protected Completable onConnectionCheckSuccessRx() {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) throws Exception {
                AppSettings settings = AppSettings.Companion.getSettings(GenericMainActivityOld.this);

                // A zero launch count commits the install-history flag synchronously and stores
                // revision 11, which makes the following check skip revision work. Example: a
                // stored count of 0 and revision 0 becomes revision 11, so
                // checkDbStructureRevision is not called.
                if(settings.getLaunchCount() == 0) {
                    SharedPreferences sharedPreferences = getSharedPreferences("appSettings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("needRegisterInstallHistory", true);
                    editor.commit();
                    settings.setLastExecutedRevision(11);
                }

                // checkDbStructureRevision works through callbacks and may later show a Snackbar
                // or re-enter goToNextActivity. This emitter does not wait for it and completes as
                // soon as the request has been started.
                if(settings.getLastExecutedRevision() < 11) {
                    try {
                        checkDbStructureRevision();
                    } catch (IllegalStateException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                emitter.onComplete();
            }
        });
    }

    /**
     * Callback version of the same first-launch and revision handling. checkDeviceIsRegistered has
     * to run before processAutoLogin, because it sets mFcmRegistered synchronously when a token is
     * already cached, and isAutoLoginPrepared requires that flag.
     */
    @Deprecated
    protected void onConnectionCheckSuccess() {

        AppSettings settings = AppSettings.Companion.getSettings(this);

        if(settings.getLaunchCount() == 0) {
            SharedPreferences sharedPreferences = getSharedPreferences("appSettings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("needRegisterInstallHistory", true);
            editor.commit();
            settings.setLastExecutedRevision(11);
        }

        if(settings.getLastExecutedRevision() < 11) {
            try {
                checkDbStructureRevision();
            } catch (IllegalStateException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        checkDeviceIsRegistered();
        processAutoLogin();
    }

    /**
     * Shows the connection error and then fails. The chain in onPermissionAllowed therefore skips
     * the FCM, login and version steps and shows this message in the status bar.
     */
    protected Completable onConnectionCheckFailRx() {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) throws Exception {
                mConnectionChecker.showConnectionError(GenericMainActivityOld.this);
                emitter.onError(new IllegalStateException("네트워크에 연결되어 있지 않습니다."));
            }
        });
    }

    /**
     * Only shows the connection error and signals nothing further, unlike the Rx variant, which
     * also ends the chain.
     */
    @Deprecated
    protected void onConnectionCheckFail() {
        mConnectionChecker.showConnectionError(this);
    }

    /**
     * 권한을 허락했을때 호출되는 콜백
     */
    @Override
    public void onPermissionAllowed() {
        // Builds four steps, each setting its status text when subscribed, and runs them strictly
        // in sequence. None of them does any work until the subscribe call at the end.
        mPermissionAllowed = true;

        // The connection result is stored in mConnected before branching, because the deferred
        // login step reads it later.
        Completable networkCheckTask = isNetworkConnected()
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        onSubscribe___isNetworkConnected();
                    }
                })
                .flatMapCompletable(new Function<Boolean, CompletableSource>() {
                    @Override
                    public CompletableSource apply(Boolean isConnected) throws Exception {
                        DYLegacyLog.e(TAG, "네트워크 체크");
                        mConnected = isConnected;

                        if(isConnected)
                            return onConnectionCheckSuccessRx();
                        else
                            return onConnectionCheckFailRx();
                    }
                });

        // The registration result is stored for the login step. A false value leads to a dialog
        // that can still set the flag to true.
        Completable fcmCheckTask = isFcmTokenRegistered()
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        onSubscribe___isFcmTokenRegistered();
                    }
                })
                .flatMapCompletable(new Function<Boolean, CompletableSource>() {
                    @Override
                    public CompletableSource apply(Boolean isRegistered) throws Exception {
                        DYLegacyLog.e(TAG, "FCM 토큰 체크");
                        mFcmRegistered = isRegistered;

                        if(isRegistered)
                            return Completable.complete();
                        else
                            return onFcmTokenIsNotRegistered();
                    }
                });

        // defer is needed here: processAutoLoginRx tests mConnected and mFcmRegistered at the
        // moment it is called. Calling it directly while the chain is built would read both flags
        // before the earlier steps set them, and would return an immediate error.
        Completable autoLoginTask = Completable.defer(new Callable<CompletableSource>() {
            @Override
            public CompletableSource call() throws Exception {
                return processAutoLoginRx();
            }
        }).doOnSubscribe(new Consumer<Disposable>() {
            @Override
            public void accept(Disposable disposable) throws Exception {
                onSubscribe___processAutoLogin();
            }
        });

        // checkAppVersion, by contrast, is called while the chain is built, so its connection test
        // uses the state at this moment. Only its request and dialog wait for subscription.
        Completable appVersionCheckTask = checkAppVersion()
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        onSubscribe___checkAppVersion();
                    }
                });

        // andThen subscribes each step only after the previous one completes. The first error
        // skips all later steps and goes to the error consumer. Example: with no network, the FCM,
        // login and version steps never start.
        Completable startupTask = networkCheckTask.andThen(fcmCheckTask).andThen(autoLoginTask).andThen(appVersionCheckTask);


        disposables.add(startupTask.subscribe(new Action() {
            @Override
            public void run() throws Exception {
                // checkAppVersion() 를 마쳤으므로 업데이트 확인을 다시 하지 않는다.
                mUpdateChecked = true;
                // With the update gate set, goToNextActivity moves on to the revision check, or
                // straight to the next activity if that check has already passed.
                goToNextActivity();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Every step's error message is written for the user, so it is shown as is.
                // Nothing restarts the chain from here.
                DYLegacyLog.e(TAG, throwable);
                updateStatusBar(throwable.getMessage());
            }
        }));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses the loading dialog only if one has been assigned.
        if(loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Disposing keeps a startup step that is still running from reaching its success or error
        // callback, which would otherwise touch the views of a destroyed activity. Entries that
        // are already disposed are skipped.
        Iterator<Disposable> iterator = disposables.iterator();
        Disposable disposable;

        while(iterator.hasNext()) {
            disposable = iterator.next();
            if(!disposable.isDisposed())
                disposable.dispose();
        }
    }

    /**
     * Callback version of the login step. It returns without doing anything unless both the
     * connection flag and the FCM flag are set. Otherwise it opens a session and always ends in
     * goToNextActivity, whether the account cannot auto-login, is already logged in, logs in, or
     * fails to log in.
     */
    @Deprecated
    protected void processAutoLogin() {
        if(!isAutoLoginPrepared())
            return;

        updateStatusBar("로그인 상태 확인 중...");

        new SessionNetworker(this).runAfterSession(new SessionNetworker.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                DYLegacyLog.e(TAG, "세션 생성 완료!!!");
                final AccountManager accountManager = new AccountManager(GenericMainActivityOld.this);
                // An account that cannot auto-login skips the status check and continues at once.
                if(!accountManager.canAutoLogin()) {
                    goToNextActivity();
                    return;
                }
                accountManager.checkLoginStatusAsync(new AccountManager.CheckLoginStatusCallback() {
                    @Override
                    public void onSuccess(AccountManager.LoginResult loginResult) {
                        DYLegacyLog.e(TAG, "이미 로그인 되어 있음");
                        goToNextActivity();
                    }

                    @Override
                    public void onFail(AccountManager.LoginResult loginResult) {
                        accountManager.login(new AccountManager.LoginCallback() {
                            @Override
                            public void onSuccess() {
                                DYLegacyLog.e(TAG, "로그인 성공!!! 다음 액티비티로!!!");
                                // The status text is posted to the UI thread so the view is only
                                // touched there, whichever thread delivers the login callback.
                                // goToNextActivity is then called directly from the callback.
                                GenericMainActivityOld.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mStatusBar.setText("자동 로그인 성공");
                                    }
                                });
                                goToNextActivity();
                            }

                            @Override
                            public void onFail(Throwable e) {
                                DYLegacyLog.e(TAG, e);
                                goToNextActivity();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Decides from the server's latest version whether to continue or stop for an update, and
     * treats a null version as no update. Example: installed versionCode 317 against server 318
     * shows the dialog, while 318 against 318 sets the update gate and re-enters goToNextActivity,
     * which goes on to the revision check.
     */
    private void handleAppVersion(AndroidAppVersion appVersion) {
        DYLegacyLog.d(TAG, "handleAppVersion() called!");
        if(appVersion == null) {
            mUpdateChecked = true;
            goToNextActivity();
            return;
        }

        try {
            PackageManager manager = getPackageManager();
            PackageInfo pInfo = manager.getPackageInfo(getPackageName(), 0);
            DYLegacyLog.d(TAG, "appVersion.getVersionCode()=" + appVersion.getVersionCode());
            DYLegacyLog.d(TAG, "pInfo.versionCode=" + pInfo.versionCode);

            if (pInfo.versionCode >= appVersion.getVersionCode()) {
                mUpdateChecked = true;
                goToNextActivity();
            } else {
                if (pInfo.versionCode < appVersion.getVersionCode()) {
                    updateStatusBar("업데이트가 필요합니다.");

                    // If the activity is no longer usable, no dialog is added and only the status
                    // text remains.
                    if(!UtilityFunctions.isActivityAvailable(this))
                        return;

                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();

                    // Any earlier dialog with the same tag is removed in the same transaction, so
                    // repeated checks leave one dialog. commitAllowingStateLoss lets this run from
                    // a network callback even after the activity state has been saved.
                    Fragment prev = fm.findFragmentByTag("updateRequiredDialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }

                    ft.add(new UpdateRequiredDialogFragment.Builder(this, appVersion).create(), "updateRequiredDialog")
                            .commitAllowingStateLoss();
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup of the app's own package fails, the error is only logged; neither the
            // gates nor the screen change.
            DYLegacyLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * runOnUiThread runs the update at once when called on the UI thread and posts it otherwise,
     * so network and Rx callbacks on other threads can call this method.
     */
    protected void updateStatusBar(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatusBar.setText(message);
            }
        });
    }

    /**
     * Fetches the latest version with a fresh OkHttp client that logs full bodies, using a base
     * URL made from the domain and API path resources, and passes the body to handleAppVersion. A
     * non-success response has a null body and so counts as no update. A transport failure only
     * shows a retry message and leaves the update gate unset.
     */
    @Deprecated
    protected void checkUpdate() {
        DYLegacyLog.d(TAG, "checkUpdate() called!");
        updateStatusBar("업데이트 확인 중...");

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor(logging).build();

        String baseUrl = getString(R.string.domain) + getString(R.string.url__android_rest_api_path);
        AndroidAppVersionService.Retrofit.builder
                .baseUrl(baseUrl)
                .client(httpClient)
                .build()
                .create(AndroidAppVersionService.Retrofit.class)
                .getRecentVersion()
                .enqueue(new Callback<AndroidAppVersion>() {
                    @Override
                    public void onResponse(retrofit2.Call<AndroidAppVersion> call,
                                           retrofit2.Response<AndroidAppVersion> response) {
                        AndroidAppVersion appVersion = response.body();
                        handleAppVersion(appVersion);
                    }

                    @Override
                    public void onFailure(retrofit2.Call<AndroidAppVersion> call, Throwable t) {
                        updateStatusBar("업데이트 확인 실패! 잠시 후 다시 시도해 주세요.");
                        DYLegacyLog.e(TAG, t.getMessage(), t);
                    }
                });
    }

    /**
     * Unlike the Completable it returns, the structure sync, the status text and any database
     * deletion run as soon as this method is called, not on subscription. Only the revision
     * request waits for a subscriber.
     */
    protected Completable checkDbStructureRevisionRx() {
        AppSettings settings = AppSettings.Companion.getSettings(this);

        DYLegacyLog.e(TAG, "BuildConfig.VERSION_CODE ===>>> 318");
        DYLegacyLog.e(TAG, "settings.getLastVersionCode() ===>>> " + settings.getLastVersionCode());

        // The stored last version code is compared with the constant 318. When it is lower,
        // DatabaseBuilder syncs the structure and 318 is stored, so later calls skip the sync.
        // Example: a stored 300 syncs and stores 318, and a stored 318 skips.
        if(318 > settings.getLastVersionCode()) {
            DatabaseBuilder dbBuilder = new DatabaseBuilder(this);
            dbBuilder.syncStructure();

            settings.setLastVersionCode(318);
        }

        DYLegacyLog.e(TAG, "checkDbStructureRevision() called!");
        updateStatusBar("데이터베이스 확인 중...");

        int lastRevision = settings.getLastExecutedRevision();
        DYLegacyLog.e(TAG, "lastRevision =====>>>>> " + lastRevision);

        // A stored revision below 9 deletes the whole database file and restarts the count at 9.
        // Context.deleteDatabase returns false when nothing was deleted, and that case is returned
        // as an error.
        if (lastRevision < 9) {
            DYLegacyLog.i(TAG, "리비전이 9이하!!! 현재 리비전=" + lastRevision);
            if (!deleteDatabase("dorlero.db")) {
                DYLegacyLog.e(TAG, "DB 초기화 실패!! DB 파일 삭제 메서드가 정상 작동하지 못함");
                return Completable.error(new IllegalStateException("알 수 없는 이유로 데이터베이스 초기화에 실패했습니다. 문제가 계속되면 앱을 삭제 후 재설치해주세요."));
            } else {
                AppSettings.Companion.getSettings(getApplicationContext()).setLastExecutedRevision(9);
                lastRevision = 9;
            }
        }

        // A revision of 11 or more means nothing is pending. Otherwise the request passes the
        // stored revision, the value 11 and the package name. The revision is re-read, so it is 9
        // right after a reset. The Call is built now and enqueued only when subscribed.
        if(lastRevision >= 11) {
            return Completable.complete();
        } else {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor(logging).build();

            String baseUrl = "https://www.service-host.example" + getString(R.string.url__android_rest_api_path);
            final retrofit2.Call<AndroidDbStructureRevision[]> call = AndroidDbStructureRevisionService.Retrofit.builder
                    .baseUrl(baseUrl)
                    .client(httpClient)
                    .build()
                    .create(AndroidDbStructureRevisionService.Retrofit.class)
                    .list(AppSettings.Companion.getSettings(this).getLastExecutedRevision(), 11, getPackageName());
            // A Retrofit Call can be enqueued only once, so the returned Completable should be
            // subscribed at most once.
            return Completable.create(new CompletableOnSubscribe() {
                @Override
                public void subscribe(final CompletableEmitter emitter) throws Exception {
                    call.enqueue(new Callback<AndroidDbStructureRevision[]>() {
                        @Override
                        public void onResponse(retrofit2.Call<AndroidDbStructureRevision[]> call,
                                               retrofit2.Response<AndroidDbStructureRevision[]> response) {
                            DYLegacyLog.e(TAG, "AndroidDbStructureRevisionService.Retrofit onResponse()!!!");
                            // 오류 상태 코드의 응답에는 body 가 없다.
                            if (response.body() == null) {
                                // Passing the error to onFailure reuses its status message and
                                // error signal, with the HTTP status code as the cause.
                                onFailure(call, new IOException("HTTP " + response.code()));
                                return;
                            }

                            DatabaseManager dbManager = new DatabaseManager(getApplicationContext());
                            // Each revision's SQL runs in list order, and its number is stored
                            // right after it succeeds, so an interrupted run resumes after the
                            // last applied revision. Example: if the first revision applies and
                            // the second fails, only the first one's number is stored.
                            for (AndroidDbStructureRevision revision : response.body()) {
                                try {
                                    DYLegacyLog.e(TAG, revision.getSql());
                                    dbManager.getDaoSession().getDatabase().execSQL(revision.getSql());
                                    AppSettings.Companion.getSettings(getApplicationContext()).setLastExecutedRevision(revision.getRevision());
                                } catch (SQLiteException e) {
                                    // A non-ignorable SQL failure ends the Completable with the
                                    // error. The onComplete after the loop is then dropped,
                                    // because an emitter accepts only one terminal event. An
                                    // ignorable failure is marked as done, and the work is handed
                                    // to checkDbStructureRevision.
                                    if(!revision.isIgnorable()) {
                                        emitter.onError(e);
                                        break;
                                    }
                                    AppSettings.Companion.getSettings(getApplicationContext()).setLastExecutedRevision(revision.getRevision());
                                    try {
                                        // This Completable completes right after starting that
                                        // nested check and does not wait for it.
                                        checkDbStructureRevision();
                                    } catch (IllegalStateException ex) {
                                        FirebaseCrashlytics.getInstance().recordException(ex);
                                    }
                                    // 남은 리비전은 위에서 새로 조회한 목록이 실행한다.
                                    break;
                                }
                            }
                            // The manager opened for this response is closed after the loop
                            // however the loop ends, and mRevisionChecked is set even after a
                            // break.
                            dbManager.close();
                            mRevisionChecked = true;
                            emitter.onComplete();
                        }

                        @Override
                        public void onFailure(retrofit2.Call<AndroidDbStructureRevision[]> call, Throwable t) {
                            updateStatusBar("데이터베이스 확인 실패! 잠시 후 다시 시도해 주세요.");
                            DYLegacyLog.e(TAG, t.getMessage(), t);
                            emitter.onError(t);
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds the same revision request as checkDbStructureRevisionRx at call time and enqueues it
     * only when the Single is subscribed.
     */
    protected Single<AndroidDbStructureRevision[]> getDbStructureRevisions() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor(logging).build();

        String baseUrl = "https://www.service-host.example" + getString(R.string.url__android_rest_api_path);
        final retrofit2.Call<AndroidDbStructureRevision[]> call = AndroidDbStructureRevisionService.Retrofit.builder
                .baseUrl(baseUrl)
                .client(httpClient)
                .build()
                .create(AndroidDbStructureRevisionService.Retrofit.class)
                .list(AppSettings.Companion.getSettings(this).getLastExecutedRevision(), 11, getPackageName());

        return Single.create(new SingleOnSubscribe<AndroidDbStructureRevision[]>() {
            @Override
            public void subscribe(final SingleEmitter<AndroidDbStructureRevision[]> emitter) throws Exception {
                call.enqueue(new Callback<AndroidDbStructureRevision[]>() {
                    @Override
                    public void onResponse(retrofit2.Call<AndroidDbStructureRevision[]> call, retrofit2.Response<AndroidDbStructureRevision[]> response) {
                    }

                    @Override
                    public void onFailure(retrofit2.Call<AndroidDbStructureRevision[]> call, Throwable t) {
                    }
                });
            }
        });
    }

    /**
     * Callback version of the revision check, used by goToNextActivity and both connection-success
     * steps. It throws IllegalStateException when resetting an old database fails, and each caller
     * here catches that and sends it to Crashlytics. When nothing is pending it sets the revision
     * gate and re-enters goToNextActivity. Otherwise it applies the fetched revisions and, on a
     * fatal SQL error, asks the user through a Snackbar.
     */
    protected void checkDbStructureRevision() {

        AppSettings settings = AppSettings.Companion.getSettings(this);

        DYLegacyLog.e(TAG, "BuildConfig.VERSION_CODE ===>>> 318");
        DYLegacyLog.e(TAG, "settings.getLastVersionCode() ===>>> " + settings.getLastVersionCode());

        // The same one-time structure sync as in the Rx variant.
        if(318 > settings.getLastVersionCode()) {
            DatabaseBuilder dbBuilder = new DatabaseBuilder(this);
            dbBuilder.syncStructure();

            settings.setLastVersionCode(318);
        }

        DYLegacyLog.e(TAG, "checkDbStructureRevision() called!");
        updateStatusBar("데이터베이스 확인 중...");

        int lastRevision = settings.getLastExecutedRevision();
        DYLegacyLog.e(TAG, "lastRevision =====>>>>> " + lastRevision);

        if (lastRevision < 9) {
            DYLegacyLog.i(TAG, "리비전이 9이하!!! 현재 리비전=" + lastRevision);
            // The status bar gets the message meant for the user, while the exception carries a
            // log message. A caller that catches the exception leaves that status text in place.
            if (!deleteDatabase("dorlero.db")) {
                updateStatusBar("알 수 없는 이유로 데이터베이스 초기화에 실패했습니다. 문제가 계속되면 앱을 삭제 후 재설치해주세요.");
                throw new IllegalStateException("DB 초기화 실패!! DB 파일 삭제 메서드가 정상 작동하지 못함");
            } else {
                AppSettings.Companion.getSettings(getApplicationContext()).setLastExecutedRevision(9);
                lastRevision = 9;
            }
        }

        // Example: a stored revision of 11 sets the gate and moves on at once. After a reset from
        // 5 the revision is 9, and the request below runs instead.
        if(lastRevision >= 11) {
            mRevisionChecked = true;
            goToNextActivity();
        } else {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor(logging).build();

            String baseUrl = "https://www.service-host.example" + getString(R.string.url__android_rest_api_path);
            AndroidDbStructureRevisionService.Retrofit.builder
                    .baseUrl(baseUrl)
                    .client(httpClient)
                    .build()
                    .create(AndroidDbStructureRevisionService.Retrofit.class)
                    .list(AppSettings.Companion.getSettings(this).getLastExecutedRevision(), 11, getPackageName())
                    .enqueue(new Callback<AndroidDbStructureRevision[]>() {
                        @Override
                        public void onResponse(retrofit2.Call<AndroidDbStructureRevision[]> call,
                                               retrofit2.Response<AndroidDbStructureRevision[]> response) {
                            DYLegacyLog.e(TAG, "AndroidDbStructureRevisionService.Retrofit onResponse()!!!");
                            // 오류 상태 코드의 응답에는 body 가 없다.
                            if (response.body() == null) {
                                onFailure(call, new IOException("HTTP " + response.code()));
                                return;
                            }

                            DatabaseManager dbManager = new DatabaseManager(getApplicationContext());
                            for (AndroidDbStructureRevision revision : response.body()) {
                                try {
                                    DYLegacyLog.e(TAG, revision.getSql());
                                    dbManager.getDaoSession().getDatabase().execSQL(revision.getSql());
                                    AppSettings.Companion.getSettings(getApplicationContext()).setLastExecutedRevision(revision.getRevision());
                                } catch (SQLiteException e) {
                                    // On a fatal error the loop stops, the status text and
                                    // Crashlytics record the failure, and an indefinite Snackbar
                                    // offers to continue.
                                    if(!revision.isIgnorable()) {
                                        updateStatusBar("데이터베이스 확인 실패!\n" + e.getMessage());
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        DYLegacyLog.e(TAG, e.getMessage());

                                        View.OnClickListener snackBarAction = new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Storing revision 11 makes the next launch skip
                                                // these revisions. Because mRevisionChecked is set
                                                // after the loop, goToNextActivity goes straight to
                                                // the next activity if the update gate is already
                                                // set.
                                                AppSettings.Companion.getSettings(getApplicationContext()).setLastExecutedRevision(11);
                                                goToNextActivity();
                                            }
                                        };

                                        // The Snackbar is anchored to R.id.root, so that view has
                                        // to exist in the layout set in onCreate.
                                        Snackbar.make(findViewById(R.id.root), "데이터베이스 확인 중 오류가 발생했습니다. 무시하고 계속할까요?", BaseTransientBottomBar.LENGTH_INDEFINITE)
                                                .setAction("계속", snackBarAction)
                                                .show();
                                        break;
                                    }
                                    // An ignorable failure stores the failed revision as done, and
                                    // the restarted check fetches from that stored revision
                                    // onward.
                                    AppSettings.Companion.getSettings(getApplicationContext()).setLastExecutedRevision(revision.getRevision());
                                    try {
                                        checkDbStructureRevision();
                                    } catch (IllegalStateException ex) {
                                        FirebaseCrashlytics.getInstance().recordException(ex);
                                    }
                                    // 남은 리비전은 위에서 새로 조회한 목록이 실행한다.
                                    break;
                                }
                            }
                            dbManager.close();
                            mRevisionChecked = true;
                        }

                        @Override
                        public void onFailure(retrofit2.Call<AndroidDbStructureRevision[]> call, Throwable t) {
                            // A failed request leaves mRevisionChecked false and only shows a
                            // retry message.
                            updateStatusBar("데이터베이스 확인 실패! 잠시 후 다시 시도해 주세요.");
                            DYLegacyLog.e(TAG, t.getMessage(), t);
                        }
                    });
        }
    }

    /**
     * Works as a three-stage state machine, with two gates checked in order. Without a finished
     * update check it starts checkUpdate. Without a finished revision check it starts
     * checkDbStructureRevision. Only with both gates passed does it launch the next screen. The
     * checks call back into this method when they pass, so one call can walk through every stage.
     * Example: mUpdateChecked true, mRevisionChecked false and a stored revision of 11 lead to
     * checkDbStructureRevision, which sets the gate and calls here again to start the next
     * activity.
     */
    protected void goToNextActivity() {
        if (!mUpdateChecked) {
            checkUpdate();
        } else {
            if (!mRevisionChecked) {
                try {
                    checkDbStructureRevision();
                } catch (IllegalStateException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else {
                // The launch intent's data URI is forwarded so that whatever opened this screen
                // reaches the next one. NEW_TASK with CLEAR_TASK makes the next activity the root
                // of a fresh task, and finish removes this one.
                final Uri uri = getIntent().getData();

                Intent intent = new Intent(this, _nextActivity());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.setData(uri);

                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * The connection is sampled once, when this method is called while the chain is built, not
     * when the Single is subscribed.
     */
    protected Single<Boolean> isNetworkConnected() {
        return Single.just(mConnectionChecker.isConnected());
    }

    protected void onSubscribe___isNetworkConnected() {
        updateStatusBar("네트워크 연결 상태 확인 중...");
    }


    /**
     * Emits true when the Firebase instance-ID task succeeds, and otherwise fails with the task's
     * exception, which ends the startup chain. An override that emits false leads to
     * onFcmTokenIsNotRegistered instead.
     */
    protected Single<Boolean> isFcmTokenRegistered() {
        return Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> emitter) throws Exception {
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            emitter.onError(task.getException());
                        } else {
                            emitter.onSuccess(true);
                        }
                    }
                });
            }
        });
    }

    protected void onSubscribe___isFcmTokenRegistered() {
        updateStatusBar("앱 등록 확인 중...");
    }

    /**
     * The dialog holds the chain. The positive button sets mFcmRegistered so the login step can
     * run, then completes. The negative button fails with a message that ends the chain and
     * appears in the status bar.
     */
    protected Completable onFcmTokenIsNotRegistered() {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(final CompletableEmitter emitter) throws Exception {
                AlertDialog.Builder builder = new AlertDialog.Builder(GenericMainActivityOld.this);
                builder.setTitle("앱 등록 오류")
                        .setMessage("앱을 등록할 수 없습니다. 구글 플레이가 정식 지원되지 않는 기기의 경우 앱의 정상적인 사용이 보장되지 않습니다.")
                        .setPositiveButton("무시하고 계속", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                mFcmRegistered = true;
                                emitter.onComplete();
                            }
                        })
                        .setNegativeButton("종료", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                emitter.onError(new IllegalStateException("앱이 등록되지 않아 계속할 수 없습니다."));
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }


    /**
     * Fails if the connection and FCM flags are not both set, which stops the chain before the
     * version check. Otherwise login problems never block startup, because every session, status
     * and login outcome completes. When the account cannot auto-login, or the connection has
     * dropped since the first check, it completes at once.
     */
    protected Completable processAutoLoginRx() {
        if(!isAutoLoginPrepared())
            return Completable.error(new IllegalStateException("로그인 가능한 상태가 아닙니다."));

        final AccountManager accountManager = new AccountManager(this);
        if(accountManager.canAutoLogin() && mConnectionChecker.isConnected()) {
            return Completable.create(new CompletableOnSubscribe() {
                @Override
                public void subscribe(final CompletableEmitter emitter) throws Exception {
                    SessionNetworker networker = new SessionNetworker(GenericMainActivityOld.this);

                    // Defined before the session is opened so the session callback can pass it
                    // straight to checkLoginStatusAsync.
                    final AccountManager.CheckLoginStatusCallback callback = new AccountManager.CheckLoginStatusCallback() {
                        @Override
                        public void onSuccess(AccountManager.LoginResult loginResult) {
                            DYLegacyLog.e(TAG, "이미 로그인 되어 있음");
                            emitter.onComplete();
                        }

                        @Override
                        public void onFail(AccountManager.LoginResult loginResult) {
                            accountManager.login(new AccountManager.LoginCallback() {
                                @Override
                                public void onSuccess() {
                                    DYLegacyLog.e(TAG, "로그인 성공!!! 다음 액티비티로!!!");
                                    GenericMainActivityOld.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mStatusBar.setText("자동 로그인 성공");
                                        }
                                    });
                                    emitter.onComplete();
                                }

                                @Override
                                public void onFail(Throwable e) {
                                    DYLegacyLog.e(TAG, e);
                                    emitter.onComplete();
                                }
                            });
                        }
                    };

                    // A session failure is logged and treated as done, so the version check still
                    // runs.
                    networker.runAfterSession(new SessionNetworker.OnResponseListener() {
                        @Override
                        public void onResponse(Call call, Response response) {
                            DYLegacyLog.e(TAG, "세션 생성 완료!!!");
                            accountManager.checkLoginStatusAsync(callback);
                        }
                    }, new SessionNetworker.OnFailureListener() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            DYLegacyLog.e(TAG, e);
                            emitter.onComplete();
                        }
                    });
                }
            });
        } else {
            return Completable.complete();
        }

    }

    protected void onSubscribe___processAutoLogin() {
        updateStatusBar("로그인 상태 확인 중...");
    }

    /**
     * Without a connection the version check is skipped and completes. Otherwise the dialog's
     * emitter decides when the chain finishes: the later button or an optional update completes
     * it, while a forced update leaves it pending, so the next activity is never reached. A failed
     * package lookup inside isUpdateRequired surfaces as an error of the chain.
     */
    protected Completable checkAppVersion() {
        DYLegacyLog.e(TAG, "checkAppVersion() called!");
        if(!mConnectionChecker.isConnected())
            return Completable.complete();

        return getRecentAppVersion().flatMapCompletable(new Function<AndroidAppVersion, CompletableSource>() {
            @Override
            public CompletableSource apply(final AndroidAppVersion androidAppVersion) throws Exception {
                // A null version means the server gave no version information, which is treated as
                // no update.
                if(androidAppVersion == null)
                    return Completable.complete();

                if(isUpdateRequired(androidAppVersion)) {
                    return Completable.create(new CompletableOnSubscribe() {
                        @Override
                        public void subscribe(CompletableEmitter emitter) throws Exception {

                            // The activity can be gone by the time the version arrives. Failing
                            // here ends the chain instead of adding a fragment to a finished
                            // activity.
                            if(!UtilityFunctions.isActivityAvailable(GenericMainActivityOld.this)) {
                                emitter.onError(new IllegalStateException("이미 종료된 액티비티입니다."));
                                return;
                            }

                            FragmentManager fm = getFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();

                            Fragment prev = fm.findFragmentByTag("updateRequiredDialog");
                            if (prev != null) {
                                ft.remove(prev);
                            }

                            // The fragment receives this emitter, so the chain waits until one of
                            // its buttons or its onDestroyView completes it.
                            ft.add(new UpdateRequiredDialogFragmentRx.Builder(GenericMainActivityOld.this, androidAppVersion, emitter)
                                    .create(), "updateRequiredDialog")
                                    .commitAllowingStateLoss();
                        }
                    });
                } else {
                    return Completable.complete();
                }
            }
        });
    }

    protected void onSubscribe___checkAppVersion() {
        updateStatusBar("업데이트 확인 중...");
    }

    /**
     * Builds the Retrofit call right away, with the domain resource as its base, and enqueues it
     * on subscription. Since a Retrofit Call runs only once, the Single should be subscribed once.
     * A transport failure is logged and errors the Single.
     */
    protected Single<AndroidAppVersion> getRecentAppVersion() {
        DYLegacyLog.e(TAG, "getRecentAppVersion() called!");
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor(logging).build();

        String baseUrl = getString(R.string.domain) + getString(R.string.url__android_rest_api_path);
        final retrofit2.Call<AndroidAppVersion> call = AndroidAppVersionService.Retrofit.builder
                .baseUrl(baseUrl)
                .client(httpClient)
                .build()
                .create(AndroidAppVersionService.Retrofit.class)
                .getRecentVersion();

        return Single.create(new SingleOnSubscribe<AndroidAppVersion>() {
            @Override
            public void subscribe(final SingleEmitter<AndroidAppVersion> emitter) throws Exception {
                call.enqueue(new Callback<AndroidAppVersion>() {
                    @Override
                    public void onResponse(retrofit2.Call<AndroidAppVersion> call, retrofit2.Response<AndroidAppVersion> response) {
                        AndroidAppVersion appVersion = response.body();
                        emitter.onSuccess(appVersion);
                    }

                    @Override
                    public void onFailure(retrofit2.Call<AndroidAppVersion> call, Throwable t) {
                        DYLegacyLog.e(TAG, t.getMessage(), t);
                        emitter.onError(t);
                    }
                });
            }
        });
    }

    /**
     * An update is needed only when the installed versionCode is strictly lower. Example: 317
     * against 318 gives true, and 318 against 318 gives false.
     */
    private Boolean isUpdateRequired(AndroidAppVersion appVersion) throws PackageManager.NameNotFoundException {
        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        DYLegacyLog.d(TAG, "appVersion.getVersionCode()=" + appVersion.getVersionCode());
        DYLegacyLog.d(TAG, "pInfo.versionCode=" + pInfo.versionCode);
        return pInfo.versionCode < appVersion.getVersionCode();
    }

    /**
     * The decision rests on the token returned synchronously by getToken; the instance-ID task
     * started first only logs its token and does not affect the result. A null token asks the user
     * what to do: continuing calls goToNextActivity without setting mFcmRegistered, and exiting
     * finishes the activity.
     */
    @Deprecated
    protected void checkDeviceIsRegistered() {
        mStatusBar.setText("앱 등록 확인 중...");

        DYLegacyLog.e(TAG, "checkDeviceIsRegistered() called!");

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            DYLegacyLog.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        DYLegacyLog.e(TAG, "token ===>>> " + token);
                    }
                });

        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            DYLegacyLog.e(TAG, "token=" + token);
            mFcmRegistered = true;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(GenericMainActivityOld.this);
            builder.setTitle("앱 등록 오류")
                    .setMessage("앱을 등록할 수 없습니다. 구글 플레이가 정식 지원되지 않는 기기의 경우 앱의 정상적인 사용이 보장되지 않습니다.")
                    .setPositiveButton("무시하고 계속", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            goToNextActivity();
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton("종료", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            GenericMainActivityOld.this.finish();
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * The update notice for the callback flow. It must be created through Builder, since the
     * activity and version are kept in plain fields rather than fragment arguments.
     */
    @Deprecated
    public static class UpdateRequiredDialogFragment extends DialogFragment {
        protected GenericMainActivityOld mActivity;
        protected AndroidAppVersion mVersion;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.dialog_fragment_default, container, false);
            TextView title = view.findViewById(R.id.dialogTextViewTitle);
            title.setText("업데이트 알림");
            LinearLayout contents = view.findViewById(R.id.dialogContents);

            // Text supplied by the server is used when present. Otherwise a message is built
            // around the version name, with the wording chosen by whether the update is forced.
            String updateInfo = mVersion.getUpdateInformation();

            if(updateInfo == null) {
                if (mVersion.isForceUpdate()) {
                    updateInfo = "필수 업데이트가 있습니다. 확인을 눌러 새 버전("
                            + mVersion.getVersion()
                            + ")으로 업데이트 한 후 다시 실행해주세요.";
                } else {
                    updateInfo = "새 업데이트("
                            + mVersion.getVersion()
                            + ")가 있습니다. 새 버전으로 업데이트 하시겠습니까?";
                }
            }

            // The message view is created in code and appended to the layout's contents container.
            TextView updateInfoTextView = new TextView(mActivity);
            updateInfoTextView.setTextColor(Color.parseColor("#777777"));
            updateInfoTextView.setText(updateInfo);
            updateInfoTextView.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT)
            );
            contents.addView(updateInfoTextView);

            Button okButton = view.findViewById(R.id.dialogButtonOK);
            okButton.setText("업데이트");
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the store page for this package and finishes the activity, so the
                    // launch sequence ends here.
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("market://details?id=" + mActivity.getPackageName()));
                    mActivity.startActivity(goToMarket);
                    mActivity.finish();
                }
            });

            Button cancelButton = view.findViewById(R.id.dialogButtonCancel);
            cancelButton.setText("나중에");
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The gate is set before goToNextActivity so that this dialog is not shown
                    // again and the flow moves on to the revision check.
                    mActivity.mUpdateChecked = true;
                    mActivity.goToNextActivity();
                }
            });

            // For a forced update the later button is hidden, so updating is the only way out.
            if (mVersion.isForceUpdate()) {
                cancelButton.setVisibility(View.GONE);
            }

            return view;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Blocking both outside touches and the back key means only the buttons can end the
            // dialog.
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.setCanceledOnTouchOutside(false);
            setCancelable(false);

            return dialog;
        }

        /**
         * Gives the fragment its activity and version before it is added. setAndroidAppVersion
         * replaces the version on the same instance.
         */
        static class Builder {
            private UpdateRequiredDialogFragment fragment;

            Builder(GenericMainActivityOld activity, AndroidAppVersion appVersion) {
                fragment = new UpdateRequiredDialogFragment();
                fragment.mActivity = activity;
                fragment.mVersion = appVersion;
            }

            UpdateRequiredDialogFragment create() {
                return fragment;
            }

            Builder setAndroidAppVersion(AndroidAppVersion appVersion) {
                fragment.mVersion = appVersion;
                return this;
            }
        }
    }

    /**
     * The same notice, but instead of calling goToNextActivity it completes the CompletableEmitter
     * handed over by checkAppVersion, which lets the chain in onPermissionAllowed continue.
     */
    public static class UpdateRequiredDialogFragmentRx extends DialogFragment {
        protected GenericMainActivityOld mActivity;
        protected AndroidAppVersion mVersion;
        protected CompletableEmitter emitter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.dialog_fragment_default, container, false);
            TextView title = view.findViewById(R.id.dialogTextViewTitle);
            title.setText("업데이트 알림");
            LinearLayout contents = view.findViewById(R.id.dialogContents);

            String updateInfo = mVersion.getUpdateInformation();

            if(updateInfo == null) {
                if (mVersion.isForceUpdate()) {
                    updateInfo = "필수 업데이트가 있습니다. 확인을 눌러 새 버전("
                            + mVersion.getVersion()
                            + ")으로 업데이트 한 후 다시 실행해주세요.";
                } else {
                    updateInfo = "새 업데이트("
                            + mVersion.getVersion()
                            + ")가 있습니다. 새 버전으로 업데이트 하시겠습니까?";
                }
            }

            TextView updateInfoTextView = new TextView(mActivity);
            updateInfoTextView.setTextColor(Color.parseColor("#777777"));
            updateInfoTextView.setText(updateInfo);
            updateInfoTextView.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT)
            );
            contents.addView(updateInfoTextView);

            Button okButton = view.findViewById(R.id.dialogButtonOK);
            okButton.setText("업데이트");
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("market://details?id=" + mActivity.getPackageName()));
                    // 필수 업데이트는 확인 과정을 끝내지 않아, 업데이트 없이 다음 화면으로 넘어가지 않는다.
                    if (!mVersion.isForceUpdate())
                        emitter.onComplete();
                    // For an optional update the chain is completed before the store opens, so its
                    // success action may start the next activity before this one finishes.
                    mActivity.startActivity(goToMarket);
                    mActivity.finish();
                }
            });

            Button cancelButton = view.findViewById(R.id.dialogButtonCancel);
            cancelButton.setText("나중에");
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Completing the emitter lets the chain's success action set the update gate
                    // and call goToNextActivity.
                    emitter.onComplete();
                }
            });

            if (mVersion.isForceUpdate()) {
                cancelButton.setVisibility(View.GONE);
            }

            return view;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.setCanceledOnTouchOutside(false);
            setCancelable(false);

            return dialog;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // When the dialog goes away without a button press, for example when the activity is
            // torn down, an optional update is still released. isDisposed is true once a button
            // has completed the emitter or the chain has been disposed, so no second signal is
            // sent. A forced update stays pending.
            if(!emitter.isDisposed() && !mVersion.isForceUpdate())
                emitter.onComplete();
        }

        /**
         * Gives the fragment its activity, its version and the emitter it has to complete. create
         * returns that one prepared instance.
         */
        static class Builder {
            private UpdateRequiredDialogFragmentRx fragment;

            Builder(GenericMainActivityOld activity, AndroidAppVersion appVersion, CompletableEmitter emitter) {
                fragment = new UpdateRequiredDialogFragmentRx();
                fragment.mActivity = activity;
                fragment.mVersion = appVersion;
                fragment.emitter = emitter;
            }

            UpdateRequiredDialogFragmentRx create() {
                return fragment;
            }

            Builder setAndroidAppVersion(AndroidAppVersion appVersion) {
                fragment.mVersion = appVersion;
                return this;
            }
        }
    }
}
