/*
 * Runs an app's launch screen: it plays a looping intro animation and, once the permission check
 * passes, runs a startup chain before opening the subclass's next activity. The chain is a network
 * check, then an FCM registration check and an app version check run together, then an auto login.
 * Each step is a Completable from its own factory method, and its doOnSubscribe hook writes a
 * progress message to the status bar. The FCM step stores its result in isFcmRegistered, which
 * processAutoLogin reads later, so the FCM step must finish before auto login runs. Subscriptions
 * are kept in disposables and disposed in onDestroy, and an update prompt is a nested dialog
 * fragment that holds the chain's emitter and settles it.
 */
package com.dorlero.android.lib.template.activity

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.airbnb.lottie.LottieAnimationView
import com.dorlero.android.lib.permissionrequester.RxPermissionRequiredActivity
import com.dorlero.android.lib.template.R
import com.dorlero.android.lib.template.SessionNetworker
import com.dorlero.android.lib.template.TemplateUtilityFunctions
import com.dorlero.android.lib.template.disposeBag
import com.dorlero.android.lib.template.domain.DatabaseManager
import com.dorlero.android.lib.template.domain.entity.AndroidAppVersion
import com.dorlero.android.lib.template.domain.entity.AndroidDbStructureRevision
import com.dorlero.android.lib.template.domain.service.AndroidAppVersionService
import com.dorlero.android.lib.template.domain.service.AndroidDbStructureRevisionService
import com.dorlero.android.lib.template.settings.AppSettings
import com.dorlero.android.lib.template.utils.AccountManager
import com.dorlero.libdoyacutils.ConnectionChecker
import com.dorlero.libdoyacutils.DYLog
import com.dorlero.libdoyacutils.DorleroLogger
import com.dorlero.libdoyacutils.UtilityFunctions
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.iid.FirebaseInstanceId

import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins

import java.io.IOException
import java.net.SocketException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Subclasses supply the next activity and the database setup. onPermissionAllowed, overridden from
 * the parent class, builds and starts the startup chain.
 */
abstract class GenericMainActivity : RxPermissionRequiredActivity() {

    /**
     * Stays null until onCreate finds the view. updateStatusBar uses a safe call, so a message
     * sent before then is dropped.
     */
    private var statusBar: TextView? = null
    /**
     * Written by the FCM step and read by isAutoLoginPrepared. It stays false if that step never
     * emitted a value, and then processAutoLogin returns an error.
     */
    private var isFcmRegistered: Boolean = false
    /**
     * Queried at several points: the network step, the FCM step, the version check, auto login and
     * the chain's error handler. Each query is a separate call, so each one sees the connection at
     * that moment.
     */
    private val connectionChecker = ConnectionChecker(this)

    protected open var databaseManager: DatabaseManager? = null

    /**
     * Holds the subscription handed to disposeBag. onDestroy disposes each entry that is not yet
     * disposed.
     */
    protected var disposables: MutableSet<Disposable> = LinkedHashSet()

    /**
     * The class that goToNextActivity starts once the chain completes, or once the user taps
     * continue on the snackbar.
     */
    protected abstract fun getNextActivity(): Class<*>

    /**
     * Called from onCreate after the layout and animation are set up, and before the time sync and
     * the FirebaseApp initialization.
     */
    protected abstract fun prepareDatabase()

    /**
     * On a first launch (launchCount 0) it flags needRegisterInstallHistory in the "appSettings"
     * preferences and sets lastExecutedRevision to 11. Every run writes launchCount + 1. Example:
     * count 0 sets the flag and stores 1, while count 4 stores 5 and sets no flag.
     */
    protected open fun getOnConnectionCheckSuccessTask(): Completable {
        return Completable.create {
            val settings = AppSettings.getSettings(this)
            val appSettings = this.getSharedPreferences("appSettings", Context.MODE_PRIVATE)
            val appSettingsEditor = appSettings.edit()

            if (settings.launchCount == 0) {
                appSettingsEditor.putBoolean("needRegisterInstallHistory", true)
                appSettingsEditor.apply()
                settings.lastExecutedRevision = 11
            }

            appSettingsEditor.putInt("launchCount", settings.launchCount + 1)
            appSettingsEditor.apply()
            it.onComplete()
        }
    }

    /**
     * Shows the connection error, then fails the chain. The FCM, version and login steps never
     * run, and the chain's error handler shows no snackbar unless the connection has come back by
     * then.
     */
    protected open fun getOnConnectionCheckFailTask(): Completable {
        return Completable.create {
            connectionChecker.showConnectionError(this)
            it.onError(MainActivityException("네트워크에 연결되어 있지 않습니다."))
        }
    }

    /**
     * Completes without a dialog when the activity is finishing. Otherwise the "continue" button
     * completes the step, and the "quit" button fails it with FcmTokenRegisterException, which the
     * chain's error handler turns into finishAndRemoveTask.
     */
    protected fun getOnFcmTokenIsNotRegisteredTask(): Completable {
        return Completable.create {
            if (isFinishing) {
                if (!it.isDisposed) {
                    it.onComplete()
                }
                return@create
            }

            val dialogBuilder = AlertDialog.Builder(this)
                .setTitle("앱 등록 오류")
                .setMessage("앱을 등록할 수 없습니다. 구글 플레이가 정식 지원되지 않는 기기의 경우 앱의 정상적인 사용이 보장되지 않습니다.")
                .setCancelable(false)
                .setPositiveButton("무시하고 계속") { dialogInterface, i ->
                    dialogInterface.dismiss()

                    // Both buttons check isDisposed, because the chain may already have been
                    // disposed in onDestroy while the dialog was still showing.
                    if (!it.isDisposed) {
                        it.onComplete()
                    }
                }
                .setNegativeButton("종료") { dialogInterface, i ->
                    dialogInterface.dismiss()
                    if (!it.isDisposed) {
                        it.onError(FcmTokenRegisterException("앱이 등록되지 않아 계속할 수 없습니다."))
                    }
                }

            // The create block runs on whatever thread the upstream emitted on, so only the
            // showing is posted to the UI thread.
            runOnUiThread {
                dialogBuilder.create().show()
            }
        }
    }

    /**
     * Replaces the process-wide RxJava handler for errors that have no subscriber left to take
     * them, such as an emitter failing after disposal. The handler captures this activity for its
     * toast, and each onCreate installs it again.
     */
    private fun setRxJavaErrorHandler() {
        RxJavaPlugins.setErrorHandler { throwable: Throwable ->
            var e: Throwable? = throwable
            if (e is UndeliverableException) {
                // Unwrap the actual cause
                e = e.cause
            }
            if (e is IOException || e is SocketException) {
                // Fine, irrelevant network problem or API that throws on cancellation
                UtilityFunctions.showToast(this, getString(R.string.network_error_message), Toast.LENGTH_LONG)
                return@setErrorHandler
            }
            if (e is InterruptedException) {
                // Fine, some blocking code was interrupted by a dispose call
                return@setErrorHandler
            }
            if (e is NullPointerException || e is IllegalArgumentException) {
                // That's likely a bug in the application
                Thread.currentThread().uncaughtExceptionHandler?.uncaughtException(Thread.currentThread(), e!!)
                return@setErrorHandler
            }
            if (e is IllegalStateException) {
                // That's a bug in RxJava or in a custom operator
                Thread.currentThread().uncaughtExceptionHandler?.uncaughtException(Thread.currentThread(), e)
                return@setErrorHandler
            }
            // Any other type is only logged.
            DYLog.e("Undeliverable exception received, not sure what to do", e)
        }
    }

    /**
     * The order matters: the stale dialog is removed before anything else, the logger and Rx error
     * handler are set before any stream starts, and the layout is set before findViewById and
     * prepareDatabase. The startup chain itself waits for onPermissionAllowed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An update dialog the system restored (rotation, a restored process) has lost its version
        // and the check waiting on it, so it goes; the start checks, run again on resume, show it anew.
        fragmentManager.findFragmentByTag("updateRequiredDialog")?.let {
            fragmentManager.beginTransaction().remove(it).commitNowAllowingStateLoss()
        }
        DorleroLogger.createInstance(applicationContext)
        setRxJavaErrorHandler()

        //get account info
        val account = AccountManager(this)
        // The Crashlytics user id is set only for a non-null, non-empty id.
        val userId= account.userId()
        if (userId != null && userId.isNotEmpty()) {
            FirebaseCrashlytics.getInstance().setUserId(userId)
        }

        // The token is read here for the log line only. The FCM step fetches the instance ID again
        // by itself.
        val token = FirebaseInstanceId.getInstance().token
        DYLog.e("GenericMainActivity", "GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) ===>>> ${GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)}")
        DYLog.e("GenericMainActivity", "token ==>> $token")

        setContentView(R.layout.activity_main)
        //애니메이션
        val lottieAnimationView = findViewById<LottieAnimationView>(R.id.intro)
        // The animation is loaded by file name and loops until the activity goes away.
        lottieAnimationView.setAnimation("launch_screen.json")
        lottieAnimationView.loop(true)
        lottieAnimationView.playAnimation()
        statusBar = findViewById(R.id.status_bar)

        prepareDatabase()

        // 기기 시간 강제 업데이트
        AppSettings.getSettings(this).syncTime()

        FirebaseApp.initializeApp(this@GenericMainActivity)
    }

    /**
     * Building these tasks starts nothing, except that checkAppVersion is called below while the
     * chain is built. Work begins at subscribe.
     */
    override fun onPermissionAllowed() {

        // Cases: connected true leads to the success task and the chain goes on. Connected false,
        // even after the one retry in isNetworkConnected, leads to the fail task, which ends the
        // whole chain.
        val networkCheckTask = isNetworkConnected()
            .doOnSubscribe { onSubscribe___isNetworkConnected() }
            .flatMapCompletable { connected ->
                if (connected) {
                    getOnConnectionCheckSuccessTask()
                } else {
                    getOnConnectionCheckFailTask()
                }
            }

        // One 7-second timeout covers the instance-ID lookup, and the receivability check has its
        // own. Cases: registered and offline completes; registered, online and receivable
        // completes; registered, online and not receivable shows the dialog; not registered shows
        // the dialog.
        val fcmCheckTask = isFcmTokenRegistered().timeout(7, TimeUnit.SECONDS)
            .doOnSubscribe { onSubscribe___isFcmTokenRegistered() }
            .flatMapCompletable {
                // Saved for isAutoLoginPrepared, which runs only after this step and the version
                // step have both completed.
                isFcmRegistered = it

                if (it) {
                    if (!connectionChecker.isConnected()) {
                        Completable.complete()
                    } else {
                        TemplateUtilityFunctions.isFcmReceivable(this).timeout(7, TimeUnit.SECONDS).flatMapCompletable {
                            if (it) {
                                Completable.complete()
                            } else {
                                // 네트워크에는 연결되어 있지만 FCM 메세지를 수신하지 못하는 경우
                                getOnFcmTokenIsNotRegisteredTask()
                            }
                        }
                    }
                } else {
                    getOnFcmTokenIsNotRegisteredTask()
                }
            }

        // defer delays the call to processAutoLogin until subscription, after the FCM step has set
        // isFcmRegistered. Calling it here would read the initial false and return the "not ready"
        // error.
        val autoLogin = Completable.defer {
            processAutoLogin()
        }.timeout(7, TimeUnit.SECONDS).doOnSubscribe { onSubscribe___processAutoLogin() }

        // checkAppVersion is called now, so its connection check happens when onPermissionAllowed
        // runs rather than when this step subscribes. Its request is only sent at subscription.
        val appVersionCheckTask = checkAppVersion().doOnSubscribe { onSubscribe___checkAppVersion() }

        // Order is network check first, then the FCM check and the version check at the same time,
        // then auto login. Each wait for Play services or the server has 7 seconds; a dialog
        // waits for its tap without a limit. Running out of time fails with TimeoutException.
        val disposable = networkCheckTask
            .andThen(fcmCheckTask.mergeWith(appVersionCheckTask))
            .andThen(autoLogin)
            .subscribe({
                goToNextActivity()
            }, {
                DYLog.e(TAG, it)
                // A user who chose "quit" in the FCM dialog gets the task closed. Other errors
                // show the snackbar only while online, because offline failures have already shown
                // the connection error.
                if (it is FcmTokenRegisterException) {
                    finishAndRemoveTask()
                } else if (connectionChecker.isConnected()) {
                    handleBadNetwork(it)
                }
            })

        // The subscription goes to disposeBag along with the set that onDestroy empties.
        disposeBag(disposable, disposables)
    }

    /**
     * A timeout gets a fixed message, and any other error uses its own message. The indefinite
     * snackbar's "continue" action sets lastExecutedRevision to 11 and opens the next activity
     * anyway.
     */
    protected open fun handleBadNetwork(throwable: Throwable) {
        val text = when(throwable) {
            is TimeoutException -> {
                "서버의 응답이 없거나 너무 느립니다."
            }
            else -> {
                throwable.message
            }
        }
        Snackbar.make(findViewById<View>(R.id.root), "$text 무시하고 계속할까요?", Snackbar.LENGTH_INDEFINITE).setAction("계속") {
            AppSettings.getSettings(applicationContext).lastExecutedRevision = 11
            goToNextActivity()
        }.show()
    }

    /**
     * Disposing the chain also disposes any pending emitter, so the dialog fragment and the FCM
     * dialog see isDisposed and do not signal it.
     */
    override fun onDestroy() {
        super.onDestroy()

        for (disposable in disposables) {
            if (!disposable.isDisposed) {
                disposable.dispose()
            }
        }
    }

    override fun checkPermission() {
        // The status text is set before the parent class starts its permission check.
        updateStatusBar("앱 실행에 필요한 권한 체크 중...")
        super.checkPermission()
    }

    /**
     * One retry: if the first check fails, it sleeps 1 second on the subscribing thread and
     * reports the second check. Example: offline at first and online a second later gives true.
     */
    protected fun isNetworkConnected() = Single.create<Boolean> {
        if (connectionChecker.isConnected()) {
            it.onSuccess(true)
        } else {
            Thread.sleep(1000)
            it.onSuccess(connectionChecker.isConnected())
        }
    }

    /**
     * A failed instance-ID task becomes MainActivityException with the task's exception as its
     * cause. A successful one emits true, and the token is only logged.
     */
    protected fun isFcmTokenRegistered() = Single.create<Boolean> {
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    if (!it.isDisposed) {
                        it.onError(MainActivityException("FCM 토큰 등록 확인 오류", task.exception))
                    }
                    return@addOnCompleteListener
                }

                // Get new Instance ID token
                val token = task.result?.token
                DYLog.e(TAG, "토큰 ==>> $token")
                it.onSuccess(true)
            }
    }

    /**
     * Auto login needs both a live connection now and a positive FCM result from this launch.
     */
    protected fun isAutoLoginPrepared(): Boolean {
        return connectionChecker.isConnected() && isFcmRegistered
    }

    /**
     * Each call builds its own OkHttpClient that logs full bodies. The base URL joins two string
     * resources, and the Retrofit Call is created here but enqueued only when the Single is
     * subscribed.
     */
    protected fun getRecentAppVersion(): Single<AndroidAppVersion> {
        DYLog.e(TAG, "recentAppVersion called!")
        val httpClientBuilder = OkHttpClient.Builder()
        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        httpClientBuilder.addInterceptor(loggingInterceptor)
        val client = httpClientBuilder.build()

        val call = AndroidAppVersionService.Retrofit.builder
            .baseUrl(getString(R.string.domain) + getString(R.string.url__android_rest_api_path))
            .client(client)
            .build()
            .create(AndroidAppVersionService.Retrofit::class.java)
            .getRecentVersion()

        return Single.create { emitter ->
            call.enqueue(object : Callback<AndroidAppVersion> {
                override fun onResponse(call: Call<AndroidAppVersion>, response: Response<AndroidAppVersion>) {
                    // Retrofit gives a null body for unsuccessful responses, so an HTTP error
                    // status also ends in the "version unknown" error.
                    response.body()?.let {
                        emitter.onSuccess(it)
                    } ?: let {
                        if (!emitter.isDisposed) {
                            emitter.onError(MainActivityException("버전 정보를 확인할 수 없습니다."))
                        }
                    }
                }

                override fun onFailure(call: Call<AndroidAppVersion>, t: Throwable) {
                    DYLog.e(TAG, t)
                    if (!emitter.isDisposed) {
                        emitter.onError(MainActivityException("네트워크 장애로 인해 버전 정보를 확인할 수 없습니다.", t))
                    }
                }
            })
        }
    }

    /**
     * Same request pattern as getRecentAppVersion. It asks for revisions from the stored
     * lastExecutedRevision, passing 11 and this package name as the other two arguments.
     */
    protected fun getDbStructureRevisions(): Single<Array<AndroidDbStructureRevision>> {
        val httpClientBuilder = OkHttpClient.Builder()
        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        httpClientBuilder.addInterceptor(loggingInterceptor)
        val client = httpClientBuilder.build()

        val settings = AppSettings.getSettings(this)

        val call = AndroidDbStructureRevisionService.Retrofit.builder
            .baseUrl(getString(R.string.domain) + getString(R.string.url__android_rest_api_path))
            .client(client)
            .build()
            .create(AndroidDbStructureRevisionService.Retrofit::class.java)
            .list(settings.lastExecutedRevision, 11, packageName)

        return Single.create { emitter ->
            call.enqueue(object : Callback<Array<AndroidDbStructureRevision>> {
                override fun onResponse(call: Call<Array<AndroidDbStructureRevision>>, response: Response<Array<AndroidDbStructureRevision>>) {
                    // A null body, for example from an error status, fails the Single, and so does
                    // a transport failure, with its cause attached.
                    response.body()?.let {
                        emitter.onSuccess(it)
                    } ?: emitter.onError(MainActivityException("데이터베이스 구조를 확인할 수 없습니다."))
                }

                override fun onFailure(call: Call<Array<AndroidDbStructureRevision>>, t: Throwable) {
                    emitter.onError(MainActivityException("네트워크 장애로 인해 데이터베이스 정보를 조회할 수 없습니다.", t))
                }
            })
        }
    }

    /**
     * Only the "not ready" case fails the chain. Once a login attempt starts, every path
     * completes: already logged in, login success, login failure and session failure. Example:
     * online and registered, but the login fails, gives completion and the next activity still
     * opens.
     */
    protected open fun processAutoLogin(): Completable {
        DYLog.e(TAG, "processAutoLogin")
        if (!isAutoLoginPrepared()) {
            return Completable.error(MainActivityException("로그인 가능한 상태가 아닙니다."))
        }

        val account = AccountManager(this)

        // Without stored auto-login ability or a connection, it completes at once and tries no
        // login.
        return if (account.canAutoLogin() && connectionChecker.isConnected()) {
            Completable.create {
                SessionNetworker(this).runAfterSession({ _, _ ->
                    DYLog.e(TAG, "세션 생성 완료!!!")
                    val accountCallback = object : AccountManager.CheckLoginStatusCallback {
                        override fun onSuccess(result: AccountManager.LoginResult) {
                            DYLog.i(TAG, "이미 로그인 되어 있음")
                            it.onComplete()
                        }

                        override fun onFail(result: AccountManager.LoginResult) {
                            val callback = object : AccountManager.LoginCallback {
                                override fun onSuccess() {
                                    updateStatusBar("자동 로그인 성공")
                                    it.onComplete()
                                }

                                override fun onFail(e: Throwable) {
                                    DYLog.e(TAG, e)
                                    it.onComplete()
                                }
                            }
                            account.login(callback)
                        }
                    }
                    account.checkLoginStatusAsync(accountCallback)
                }, { _, t ->
                    DYLog.e(TAG, t)
                    it.onComplete()
                })
            }
        } else {
            Completable.complete()
        }
    }

    protected fun checkAppVersion(): Completable {
        DYLog.e(TAG, "checkAppVersion() called!")
        // Offline skips the version request entirely and completes.
        return if (!connectionChecker.isConnected()) {
            Completable.complete()
        } else {
            // A version request slower than 7 seconds fails with TimeoutException, which the
            // chain's error handler turns into the "no response" snackbar.
            getRecentAppVersion().timeout(7, TimeUnit.SECONDS)
                .flatMapCompletable { appVersion ->
                    if (isUpdateRequired(appVersion)) {
                        // Completes from a dialog button or from onDestroyView, for an optional
                        // update only. Fails if the activity is no longer usable, because the
                        // dialog would have no window to attach to.
                        Completable.create {
                            if (!UtilityFunctions.isActivityAvailable(this)) {
                                it.onError(MainActivityException("이미 종료된 액티비티입니다."))
                                return@create
                            } else {
                                // Any earlier dialog with the same tag is removed and the new one
                                // added in a single transaction. commitAllowingStateLoss avoids
                                // the exception a plain commit throws after the state has been
                                // saved.
                                val fragmentTransaction = fragmentManager.beginTransaction()
                                val prevFragment = fragmentManager.findFragmentByTag("updateRequiredDialog")
                                if (prevFragment != null) {
                                    fragmentTransaction.remove(prevFragment)
                                }
                                UpdateRequiredDialogFragment.Builder().create(this, appVersion, it).apply {
                                    fragmentTransaction.add(this, "updateRequiredDialog").commitAllowingStateLoss()
                                }
                            }
                        }
                    } else {
                        Completable.complete()
                    }
                }
        }
    }

    /**
     * These hooks run when their step is subscribed. Subclasses may override them to change or
     * drop the status text.
     */
    protected open fun onSubscribe___isNetworkConnected() {
        updateStatusBar("네트워크 연결 상태 확인 중...")
    }

    protected open fun onSubscribe___isFcmTokenRegistered() {
        updateStatusBar("앱 등록 확인 중...")
    }

    protected open fun onSubscribe___processAutoLogin() {
        updateStatusBar("로그인 상태 확인 중...")
    }

    protected open fun onSubscribe___checkAppVersion() {
        updateStatusBar("업데이트 확인 중...")
    }

    /**
     * Posted to the UI thread because the doOnSubscribe hooks may run on whatever thread
     * subscribes the step.
     */
    protected open fun updateStatusBar(message: String) {
        runOnUiThread {
            statusBar?.text = message
        }
    }

    /**
     * The launching intent's data, such as an app link, is copied to the next activity. The flags
     * clear the task, so this launch screen is not left behind it, and finish ends this activity
     * too.
     */
    protected fun goToNextActivity() {
        DYLog.e(TAG, "goToNextActivity() called!!!!")
        val appLinkData: Uri? = intent.data
        val intent = Intent(this, getNextActivity()).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP)
            DYLog.e(TAG, "appLinkData ==>> $appLinkData")
            data = appLinkData
        }
        startActivity(intent)
        finish()
    }

    private fun isUpdateRequired(appVersion: AndroidAppVersion): Boolean {
        // Compares the installed versionCode with the server's. Example: installed 41 and server
        // 42 means an update is required, while 42 and 42 means it is not.
        return packageManager.getPackageInfo(packageName, 0).versionCode < appVersion.versionCode
    }

    /**
     * Its fields are set only through Builder.create, not through fragment arguments, so an
     * instance that the system creates by itself has them uninitialized.
     */
    class UpdateRequiredDialogFragment: DialogFragment() {

        /**
         * The JVM getter is renamed because a plain getActivity would clash with the Fragment
         * method of the same name.
         */
        @get:JvmName("getMainActivity")
        lateinit var activity: GenericMainActivity
        /**
         * Read by the message, both buttons and onDestroyView to tell a forced update from an
         * optional one.
         */
        lateinit var version: AndroidAppVersion // 실제 업데이트할 버전
        /**
         * The chain's emitter for the version step. Completing it lets the chain go on to auto
         * login.
         */
        lateinit var emitter: CompletableEmitter

        /**
         * The body text is the server's updateInformation when present. Otherwise a forced or
         * optional text with the version is used. Example: no information with isForceUpdate false
         * gives the optional text naming version.version.
         */
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            @Suppress("deprecation")
            val view = inflater.inflate(R.layout.dialog_fragment_default, container, false)

            val title = view.findViewById<TextView>(R.id.dialogTextViewTitle).apply {
                text = "업데이트 알림"
            }

            val content = view.findViewById<LinearLayout>(R.id.dialogContents)

            //업데이트 알림 정보 표시
            version.updateInformation.let {
                (it ?: if (version.isForceUpdate) {
                    val newVersion = version.version
                    "필수 업데이트가 있습니다. 확인을 눌러 새 버전($newVersion)으로 업데이트 한 후 다시 실행해주세요."
                } else {
                    "새 업데이트(${version.version})가 있습니다. 새 버전으로 업데이트 하시겠습니까?"
                }).let {
                    // The text is built in code as a grey, wrap-content TextView added to the
                    // layout's content container.
                    val updateInformation = TextView(activity).apply {
                        setTextColor(Color.parseColor("#777777"))
                        text = it
                        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    }
                    content.addView(updateInformation)
                }
            }

            //업데이트 버튼
            val updateConfirmButton = view.findViewById<Button>(R.id.dialogButtonOK).apply {
                text = "업데이트"
                setOnClickListener {
                    Intent(Intent.ACTION_VIEW).apply {
                        // Opens this package's page through the market scheme handled by the store
                        // app.
                        data = Uri.parse("market://details?id=${activity.packageName}")
                        // An optional update completes the chain before leaving for the store; a
                        // forced one leaves it waiting, so the app does not go on without the
                        // update. This activity is then finished.
                        if (!version.isForceUpdate) {
                            emitter.onComplete()
                        }
                        activity.startActivity(this)
                        activity.finish()
                    }
                }
            }

            //추후 업데이트 버튼
            val updateCancelButton = view.findViewById<Button>(R.id.dialogButtonCancel).apply {
                text = "나중에"
                setOnClickListener {
                    // "Later" completes the version step, so the chain continues with auto login.
                    emitter.onComplete()
                }
            }

            if (version.isForceUpdate) {
                // A forced update hides "later", leaving the update button as the only way out of
                // the dialog.
                updateCancelButton.visibility = View.GONE
            }

            return view
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            @Suppress("deprecation")
            val dialog = super.onCreateDialog(savedInstanceState)
            // Not cancelable by back or an outside touch, so only the buttons or the view's
            // destruction settle the emitter. The fragment's own flag is set, since the fragment
            // applies it to the dialog after this.
            dialog.setCanceledOnTouchOutside(false)
            // Set after the dialog is created; the existing note explains why the fragment's flag
            // is the one that counts.
            isCancelable = false
            return dialog
        }

        override fun onDestroyView() {
            super.onDestroyView()
            // Completes the emitter of an optional update if no button did, so the startup chain
            // does not wait forever once the dialog's view is gone; a forced update's chain is
            // left to the activity's destruction. The isDisposed check skips a completed or
            // cancelled emitter.
            if (!emitter.isDisposed && !version.isForceUpdate) {
                emitter.onComplete()
            }
        }

        /**
         * The only place the lateinit fields are assigned, so every dialog shown by
         * checkAppVersion has all three fields set.
         */
        class Builder {
            fun create(activity: GenericMainActivity, appVersion: AndroidAppVersion, emitter: CompletableEmitter): UpdateRequiredDialogFragment {
                return UpdateRequiredDialogFragment().apply {
                    this.activity = activity
                    this.version = appVersion
                    this.emitter = emitter
                }
            }
        }
    }

    /**
     * Both extend Throwable directly. The chain's error handler tells them apart by type, and only
     * FcmTokenRegisterException closes the task.
     */
    class MainActivityException(message: String, cause: Throwable? = null): Throwable(message, cause)
    class FcmTokenRegisterException(message: String, cause: Throwable? = null): Throwable(message, cause)

    companion object {
        /**
         * Log tag used by every DYLog call in this class.
         */
        const val TAG = "GenericMainActivity"
    }
}
