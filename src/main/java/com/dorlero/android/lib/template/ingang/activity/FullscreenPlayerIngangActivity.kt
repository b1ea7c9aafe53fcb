/*
 * Plays a lecture video full screen, starting from either an in-app extra that names a lecture or
 * a web link whose query carries the lecture number, course key and server. init() loads the
 * lecture and then its course, from the web when online and from the local store otherwise.
 * MediaManagerUtil then builds or updates a MediaManager with its controls and subtitles, and the
 * activity binds MediaPlaybackService; once bound, it waits on MediaManagerMaybe for the manager
 * and connects it. The TextureView surface, OutputManager and several callbacks cooperate so video
 * output is prepared whichever of surface, connection or preparation comes last, and
 * destroyPlayer() undoes registrations, binding and subscriptions.
 */
package com.dorlero.android.lib.template.ingang.activity

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.util.Log
import android.view.TextureView
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.dorlero.android.lib.doyacmediaplayer.DorleroVideoException
import com.dorlero.android.lib.doyacmediaplayer.MediaManager
import com.dorlero.android.lib.doyacmediaplayer.MediaPlaybackService
import com.dorlero.android.lib.doyacmediaplayer.OutputManager
import com.dorlero.android.lib.doyacmediaplayer.VideoQuality
import com.dorlero.android.lib.doyacmediaplayer.ui.BookmarkController
import com.dorlero.android.lib.doyacmediaplayer.ui.MediaUserInterface
import com.dorlero.android.lib.template.TemplateUtilityFunctions
import com.dorlero.android.lib.template.ingang.R
import com.dorlero.android.lib.template.ingang.domain.DatabaseManagerIngang
import com.dorlero.android.lib.template.ingang.domain.entity.Course
import com.dorlero.android.lib.template.ingang.domain.entity.Lecture
import com.dorlero.android.lib.template.ingang.domain.entity.LectureBookmark
import com.dorlero.android.lib.template.ingang.domain.entity.MiniCourse
import com.dorlero.android.lib.template.ingang.domain.entity.SpecialCourse
import com.dorlero.android.lib.template.ingang.domain.service.CoursePaymentService
import com.dorlero.android.lib.template.ingang.domain.service.CourseService
import com.dorlero.android.lib.template.ingang.domain.service.LectureBookmarkService
import com.dorlero.android.lib.template.ingang.domain.service.LectureLastPositionService
import com.dorlero.android.lib.template.ingang.domain.service.LectureService
import com.dorlero.android.lib.template.ingang.domain.service.MiniCourseService
import com.dorlero.android.lib.template.ingang.domain.service.RegularCourseService
import com.dorlero.android.lib.template.ingang.domain.service.SpecialCourseService
import com.dorlero.android.lib.template.ingang.domain.utility.LectureUtility
import com.dorlero.android.lib.template.ingang.player.MediaServiceIngang
import com.dorlero.android.lib.template.ingang.player.MovieServer
import com.dorlero.android.lib.template.ingang.player.SubtitleUtil
import com.dorlero.android.lib.template.settings.AppSettings
import com.dorlero.android.lib.template.settings.PlayerApp
import com.dorlero.android.lib.template.utils.AccountManager
import com.dorlero.libdoyacutils.ConnectionChecker
import com.dorlero.libdoyacutils.DYLog
import com.dorlero.libdoyacutils.UtilityFunctions
import com.dorlero.libdoyacutils.security.CredentialedClientBuilder
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.SubtitleView
import com.google.firebase.crashlytics.FirebaseCrashlytics

import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Maybe
import io.reactivex.MaybeEmitter
import io.reactivex.Single
import io.reactivex.disposables.Disposable

import java.net.URLDecoder
import java.net.URLEncoder
import java.util.EnumMap

/**
 * The class is open so subclasses can override init(), destroyPlayer() and
 * readyMediaUriReceiver(). onCreate() calls readyMediaUriReceiver() before init(), because init()
 * registers mMediaUriReceiver with a non-null assertion.
 */
open class FullscreenPlayerIngangActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "FPlayerIngangActivity"
    }

    /**
     * Created on first use and shared by every service built in this activity. destroyPlayer()
     * closes it, so nothing may query through it after that.
     */
    private val mDatabaseManager: DatabaseManagerIngang by lazy {
        DatabaseManagerIngang(this)
    }

    /**
     * Lets code ask for the MediaManager before it exists. Each subscription reruns the create
     * block, which stores its emitter and emits at once if a manager is already set. The
     * subscription made in init keeps an emitter waiting, so the first non-null assignment to
     * manager completes whichever subscriber registered last.
     */
    class MediaManagerMaybe {

        /**
         * Belongs to the most recent subscription, because each subscribe call reruns the create
         * block and overwrites this field.
         */
        private var emitter: MaybeEmitter<MediaManager>? = null

        /**
         * The placeholder subscription made at construction. It keeps an emitter in place until a
         * real subscriber, such as the one in onServiceConnected, replaces it.
         */
        private val disposable: Disposable

        val maybe: Maybe<MediaManager>

        /**
         * Assigning a non-null manager completes the pending emitter. A Maybe delivers at most
         * once, so later assignments are dropped for a subscriber that has already received a
         * value. Subscribers that arrive after an assignment get the current manager through the
         * create block instead.
         */
        var manager: MediaManager? = null
            set(value) {
                field = value
                if (value != null) {
                    emitter?.onSuccess(value)
                }
            }

        init {
            maybe = Maybe.create<MediaManager> { emitter ->
                this@MediaManagerMaybe.emitter = emitter
                // A late subscriber receives the already-set manager immediately instead of
                // waiting for a setter call.
                manager?.run { emitter.onSuccess(this) }
            }
            disposable = maybe.subscribe()
        }

        /**
         * Stops and releases the held manager besides ending the placeholder subscription. The
         * manager field is not cleared afterward.
         */
        fun dispose() {
            if (!disposable.isDisposed) {
                disposable.dispose()
            }
            manager?.run {
                stop()
                release()
            }
        }
    }

    private interface LoadFromWebCallback {
        fun onFailure(t: Throwable)

        fun onSuccess(lecture: Lecture)
    }

    /**
     * Set true in onServiceConnected and false on disconnect or in destroyPlayer().
     * destroyPlayer() checks it to decide whether unbindService may be called.
     */
    protected var mPlaybackServiceBound: Boolean = false

    protected var mPlaybackService: MediaPlaybackService? = null

    protected val mediaManager = MediaManagerMaybe()

    /**
     * The four receivers are registered as not exported, so broadcasts from other apps are not
     * delivered to them. They are registered before any early return, which is why destroyPlayer()
     * can unregister all four unconditionally.
     */
    protected open fun init() {
        ContextCompat.registerReceiver(this, mMediaUriReceiver!!, IntentFilter("MediaService.ACTION_PREPARE"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, mNavigateMediaReceiver, IntentFilter("MediaService.ACTION_NAVIGATE"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, mPrepareErrorReceiver, IntentFilter("MediaService.ACTION_PREPARE_ERROR"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, mCapturableAppErrorReceiver, IntentFilter("MediaService.ACTION_CAPTURABLE_APP_ERROR"), ContextCompat.RECEIVER_NOT_EXPORTED)
        prepareTextureView()

        val bundle = intent.extras
        val lectureNo: Long
        val typedPk: String?
        var data: Uri?

        if (bundle != null && bundle.containsKey(Lecture::class.java.simpleName)) {
            // 앱 자체에서 노출되는 동영상을 바로 재생할 때
            Log.e(TAG, "앱 자체 요청")

            // An in-app start reads the lecture number from the extra; a missing extra gives 0.
            // typedPk stays null here and is resolved later in loadLecture from the course type or
            // the user's active payment.
            lectureNo = intent.getLongExtra(Lecture::class.java.simpleName, 0)
            typedPk = null
            data = null
        } else {
            // 웹에서 전달된 동영상을 재생할 때
            Log.e(TAG, "웹 요청")

            data = intent.data
            Log.e(TAG, "data=$data")
            // Without link data the method returns before loading anything. The screen stays open
            // with only the receivers and texture view set up.
            if (data == null) {
                Log.e(TAG, "불러들일 미디어 정보를 찾을 수 없습니다.")
                return
            }

            // When a src parameter exists, the whole URI is replaced by its decoded value, and
            // every later query lookup (no, typedPk) reads from that inner URI. For example, a
            // link whose src decodes to an address ending in ?no=12 yields lectureNo 12.
            val srcParameter: String? = data.getQueryParameter("src")
            if (srcParameter != null) {
                Log.e(TAG, "src found!!!!!!!!!!!!!!!!!")
                data = Uri.parse(URLDecoder.decode(srcParameter))
                Log.e(TAG, "data from src=$data")
            }

            // Lecture.currentServer is shared state read by makeMovieWebPath() when source URIs
            // are built. Only the web path sets it here; an in-app start keeps whatever value it
            // had before.
            Lecture.currentServer = MovieServer.findByUri(data)
            Log.e(TAG, "currentServer=${Lecture.currentServer}")

            val settings = AppSettings.getSettings(this)
            val playerApp: PlayerApp? = settings.playerApp
            // Hand-off to the configured external player happens before any lecture lookup.
            // callBeatPlayer() finishes this activity on every path.
            if (playerApp == PlayerApp.BEATPLAYER) {
                callBeatPlayer(data)
                return
            }

            val lectureNoParameter: String? = data.getQueryParameter("no")
            // A missing or empty no parameter falls back to a fixed lecture number. A non-numeric
            // value makes toLong() throw here.
            lectureNo = if (lectureNoParameter != null && !lectureNoParameter.isEmpty()) {
                lectureNoParameter.toLong()
            } else {
                // 강의 번호가 없으면 기본 강의를 재생
                6407L
            }

            typedPk = data.getQueryParameter("typedPk")
            Log.e(TAG, "lectureNo=$lectureNo")
            Log.e(TAG, "typedPk=$typedPk")
        }

        // Lets the first manager that is created or updated start playback once.
        // handleSubtitleUri() or applyUserInterface() then clears the flag.
        mAutoPlay = true

        // On success, quality is detected from the link only for web starts; for in-app starts
        // data is null and quality stays null, which leaves the choice to getMediaUri().
        loadLecture(lectureNo, typedPk).subscribe(
                { lecture ->
                    val quality = data?.run { lecture.detectQuality(this) }

                    // transientCourse has already been filled by loadCourseByLecture(), because
                    // loadLecture emits only after the course load succeeds. The DRM refresh is
                    // skipped for SpecialCourse lectures.
                    if (lecture.transientCourse !is SpecialCourse) {
                        LectureUtility.updateDrm(this, mDatabaseManager, lecture)
                    }

                    // The service is bound once makeMediaManager completes. That Completable
                    // finishes before the subtitle lookup and manager creation, so the binding may
                    // connect before the manager exists; MediaManagerMaybe bridges that gap.
                    val disposable = MediaManagerUtil(lecture).makeMediaManager(quality).subscribe(
                            {
                                val serviceIntent = Intent(this@FullscreenPlayerIngangActivity, MediaPlaybackService::class.java)
                                bindService(
                                        serviceIntent,
                                        mPlaybackServiceConnection,
                                        Context.BIND_AUTO_CREATE)
                            },
                            { e ->
                                Log.e(TAG, e.message, e)
                            }
                    )

                    disposables.add(disposable)
                },
                { e ->
                    Log.e(TAG, e.message, e)
                    // DorleroVideoException comes from requireUserId() when no user is signed in.
                    // With an empty user id, a deep link into this app's webview opens the encoded
                    // login page. The activity itself is not finished, and the toast below shows
                    // the message in every case.
                    if (e is DorleroVideoException) {
                        val uid = AccountManager(this).userId()
                        if (uid.isNullOrEmpty()) {
                            val loginUrl = getString(R.string.url__login)
                            val encodedLoginUrl = URLEncoder.encode(loginUrl)
                            val inDeepLink = Intent().apply {
                                this.data = Uri.parse("${this@FullscreenPlayerIngangActivity.getString(R.string.applink_scheme)}://webview" + "?url=$encodedLoginUrl")
                            }
                            startActivity(inDeepLink)
                        }
                    } else {
                        // Only errors other than DorleroVideoException are reported to
                        // Crashlytics; the login-required case is expected.
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                    UtilityFunctions.showToast(this@FullscreenPlayerIngangActivity, e.message, Toast.LENGTH_LONG)
                }
        ).run {
            disposables.add(this)
        }
    }

    /**
     * FLAG_SECURE keeps the window's content out of screenshots and non-secure displays.
     * readyMediaUriReceiver() must run before init(), which registers the receiver it creates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE)

        setContentView(R.layout.activity_fullscreen_player)

        readyMediaUriReceiver()

        init()
    }

    /**
     * Hides the system bars again each time the window regains focus, for example after a dialog
     * or another app.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            TemplateUtilityFunctions.hideSystemUI(this)
        }
    }

    /**
     * Collects subscriptions made during loading and playback so destroyPlayer() can dispose them
     * together. Entries are not removed when they finish, so they stay until destroy.
     */
    protected var disposables = mutableSetOf<Disposable>()

    override fun onDestroy() {
        super.onDestroy()

        Log.d(TAG, "onDestroy called! mPlaybackServiceBound=$mPlaybackServiceBound")

        destroyPlayer()
    }

    /**
     * The steps run in a fixed order: close the database, stop and release the manager, release
     * output and unbind only while bound, unregister all receivers, release the stored surface,
     * then dispose collected subscriptions.
     */
    protected open fun destroyPlayer() {

        mDatabaseManager.close()

        mediaManager.dispose()

        if (mPlaybackServiceBound) {
            Log.d(TAG, "mPlaybackServiceBound IS TRUE!!!!! 연결 해제 시도!")

            // Output is released before unbinding, while the service that OutputManager was built
            // with is still bound.
            mOutputManager?.release()

            unbindService(mPlaybackServiceConnection)
            // Cleared so a second call cannot unbind the same connection twice.
            mPlaybackServiceBound = false

            Log.e(TAG, "mPlaybackServiceBound is NOT NULL!!! STOP service!!!!!")
        } else {
            Log.e(TAG, "mPlaybackServiceBound is NULL!!! CAN'T STOP service!!!!!")
        }

        unregisterReceiver(mMediaUriReceiver)
        unregisterReceiver(mNavigateMediaReceiver)
        unregisterReceiver(mPrepareErrorReceiver)
        unregisterReceiver(mCapturableAppErrorReceiver)

        // Releases the surface kept from onSurfaceTextureAvailable and clears the field, so no
        // callback can prepare output on it afterward.
        mSurfaceTexture?.run {
            release()
        }
        mSurfaceTexture = null

        disposables.forEach {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
    }

    /**
     * Created in onServiceConnected from the subtitle view and the bound service. prepare(surface)
     * is called from onSurfaceTextureAvailable, mConnectionCallback.onConnected and
     * mOnMediaPreparedListener, so output gets prepared whichever event comes last.
     */
    protected var mOutputManager: OutputManager? = null

    /**
     * Set by onSurfaceTextureAvailable. A null value means no surface is available yet, and every
     * prepare path checks it first.
     */
    protected var mSurfaceTexture: SurfaceTexture? = null

    /**
     * Builds the receiver for prepare broadcasts. It does nothing until a lecture is loaded and a
     * manager exists, and it also ignores a URI equal to the manager's current mediaUri. Otherwise
     * it detects quality from the new URI and rebuilds the UI through makeMediaManager(), which
     * updates the existing manager.
     */
    protected open fun readyMediaUriReceiver() {
        mMediaUriReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Log.e(TAG, "mMediaUriReceiver works!!")
                val lecture = mLecture ?: return

                var disposable: Disposable? = null

                mediaManager.manager?.run {
                    val uri = intent.getParcelableExtra<Uri>("MediaService.EXTRA_MEDIA_URI")
                    if (uri == mediaUri) {
                        return
                    }
                    val quality = lecture.detectQuality(uri)
                    // 준비가 끝나면 구독을 해제한다.
                    disposable = MediaManagerUtil(lecture).makeMediaManager(quality)?.subscribe(
                            {
                                // The subscription disposes itself on success and is not added to
                                // disposables. Errors are only logged, and the reference then
                                // stays undisposed.
                                disposable?.dispose()
                            },
                            { e ->
                                Log.e(TAG, e.message, e)
                            }
                    )
                }
            }
        }
    }

    private var mAutoPlay: Boolean = false

    /**
     * Uses the web lookup only when online and a typedPk came with the link; otherwise it reads
     * the lecture locally by number. The Single emits the lecture only after loadCourseByLecture
     * succeeds, so subscribers can rely on transientCourse being set.
     */
    private fun loadLecture(lectureNo: Long, typedPk: String?): Single<Lecture> = Single.create<Lecture> { emitter ->
        LectureService(mDatabaseManager).run {
            val disposable = if (ConnectionChecker(this@FullscreenPlayerIngangActivity).isConnected() && typedPk != null) {
                fromWebByTypedPk(lectureNo, typedPk)
            } else {
                single(lectureNo)
            }.subscribe(
                    { lecture ->
                        mLecture = lecture

                        // This local typedPk shadows the parameter. SpecialCourse lectures always
                        // use their own key; other lectures use the one from the link, or else the
                        // key of the user's active payment for this lecture.
                        val typedPk: String = if (lecture.courseType == SpecialCourse::class.java) {
                            // 미니특강이면 typedPk는 무조건 자기 자신을 가져야 함.
                            lecture.typedPk
                        } else {
                            typedPk ?: CoursePaymentService(mDatabaseManager).run {
                                val userId = AccountManager(this@FullscreenPlayerIngangActivity).userId()
                                // Without a signed-in user, an empty id is passed to the payment
                                // lookup rather than failing here.
                                getActiveFrom(lecture, userId ?: "")
                            }.typedPk
                        }

                        // 코스 정보 갱신
                        val disposable = loadCourseByLecture(lecture, typedPk).subscribe(
                                {
                                    emitter.onSuccess(lecture)
                                },
                                { e ->
                                    emitter.onError(e)
                                })
                        disposables.add(disposable)
                    },
                    { e ->
                        emitter.onError(e)
                    }
            )
            disposables.add(disposable)
        }
    }

    /**
     * The lecture currently playing. loadLecture sets it, mNavigateMediaReceiver replaces it, and
     * receivers return early while it is null.
     */
    private var mLecture: Lecture? = null

    /**
     * Picks the course service from the lecture's courseType (MiniCourse, SpecialCourse, or
     * regular for anything else), then loads from the web when online and locally when offline. If
     * requireUserId() throws inside this create block, Single.create routes the exception to
     * onError, so the login prompt in init() is reached.
     */
    private fun loadCourseByLecture(lecture: Lecture, typedPk: String): Single<Course> = Single.create<Course> { emitter ->
        val courseService: CourseService = when (lecture.courseType) {
            MiniCourse::class.java -> MiniCourseService(mDatabaseManager)
            SpecialCourse::class.java -> SpecialCourseService(mDatabaseManager)
            else -> RegularCourseService(mDatabaseManager)
        }
        val disposable = if (ConnectionChecker(this@FullscreenPlayerIngangActivity).isConnected()) {
            courseService.fromWeb(typedPk, requireUserId())
        } else {
            courseService.get(typedPk, requireUserId())
        }.subscribe(
                { course ->
                    DYLog.e(TAG, "lecture.getEntityId()=${lecture.getEntityId()}")
                    // Writes to mLecture rather than the lecture parameter; when called from
                    // loadLecture both refer to the same object.
                    mLecture?.run {
                        transientCourse = course
                    }
                    emitter.onSuccess(course)
                },
                { e ->
                    emitter.onError(e)
                })
        disposables.add(disposable)
    }

    /**
     * Requires a signed-in user. The DorleroVideoException thrown here is what init() treats as a
     * request to show the login page.
     */
    private fun requireUserId(): String {
        return AccountManager(this).userId() ?: throw DorleroVideoException("로그인이 필요한 서비스입니다. 로그인 후 이용해주세요.")
    }

    /**
     * Assigned by readyMediaUriReceiver() before init() registers it; destroyPlayer() unregisters
     * it.
     */
    protected var mMediaUriReceiver: BroadcastReceiver? = null

    /**
     * A fresh instance is made for each request and bound to one lecture. makeMediaManager()
     * either creates the first manager or swaps a newly built UI into the existing one.
     */
    inner class MediaManagerUtil(private val lecture: Lecture) {

        private val activity = this@FullscreenPlayerIngangActivity

        /**
         * Each call builds a new control overlay on the content root and hides the system bars
         * whenever the overlay hides. It adds quality choices from sources, an optional resume
         * seeker and persisted bookmarks for this lecture.
         */
        private fun ui(): MediaUserInterface {
            val ui = object : MediaUserInterface(activity.findViewById(android.R.id.content)) {
                override fun onHidden() {
                    super.onHidden()

                    TemplateUtilityFunctions.hideSystemUI(activity)
                }
            }
            ui.enablePopUserId(AccountManager(activity).userId(), activity.windowManager)
            ui.enableBrightnessController(activity.window)
            // sources is computed at this moment from Lecture.currentServer, so the quality menu
            // reflects the server chosen when the UI is built.
            ui.enableQualityController(sources, null)
            ui.enablePartRepeatController()
            ui.enableSpeedController(AccountManager(activity).userFlag() == 9)
            ui.enableLockController()

            val lastPositionService = LectureLastPositionService(mDatabaseManager)
            val lastPosition = lastPositionService.getBy(lecture)
            // The resume seeker is offered only when the saved position is more than 5000 before
            // the end. For example, position 58000 with duration 60000 fails because 58000 is not
            // below 55000, so no seeker appears.
            if (lastPosition != null && lastPosition.position < lastPosition.duration - 5000) {
                ui.enableLastPositionSeeker(lastPosition.position, fragmentManager)
            }

            ui.backButton.setOnClickListener {
                activity.finish()
            }

            val bookmarkService = LectureBookmarkService(mDatabaseManager)
            // Bookmark positions are read once per UI build; a null result from getAllFrom leaves
            // the list empty.
            val bookmarks: MutableList<Int> = mutableListOf()
            bookmarkService.getAllFrom(lecture)?.forEach {
                bookmarks.add(it.position)
            }

            ui.enableBookmarkController(bookmarks, object : BookmarkController.BookmarkCallback {

                // Persists a bookmark for this lecture's number at the given position; each
                // callback returns false.
                override fun onAdd(position: Int): Boolean {

                    LectureBookmark().run {
                        this.position = position
                        this.lectureNo = this@MediaManagerUtil.lecture.no
                        bookmarkService.add(this)
                    }

                    return false
                }

                override fun onRemove(position: Int): Boolean {

                    // Deletes only when a bookmark exists for this lecture at that exact position;
                    // otherwise nothing changes.
                    val bookmark = bookmarkService.getBy(lecture, position)
                    if (bookmark != null) {
                        bookmarkService.delete(bookmark)
                    }

                    return false
                }

                override fun onClick(position: Int): Boolean = false
            })

            return ui
        }

        /**
         * Looks up a subtitle with a credentialed client before creating the manager. A found
         * subtitle, a lookup error and an empty result all lead to handleSubtitleUri, the last two
         * with null, so playback never depends on the lookup.
         */
        private fun initManager(
                uri: Uri,
                ui: MediaUserInterface,
                bundle: Bundle,
                emitter: CompletableEmitter) {

            val client = CredentialedClientBuilder().create().build()
            SubtitleUtil.findSubtitle(uri, client)
                    .subscribe(
                            { subtitleUri ->
                                Log.e(TAG, "subtitleUri ==>> $subtitleUri")
                                handleSubtitleUri(activity, ui, this, uri, emitter, bundle, subtitleUri)
                            },
                            { e ->
                                // A failed lookup plays without subtitles, as a missing one does.
                                Log.e(TAG, e.message, e)
                                handleSubtitleUri(activity, ui, this, uri, emitter, bundle, null)
                            },
                            {
                                handleSubtitleUri(activity, ui, this, uri, emitter, bundle, null)
                            }
                    )
                    .run {
                        activity.disposables.add(this)
                    }
        }

        /**
         * Creates the manager on the main thread, attaches the metadata callback, extras and UI,
         * starts playback if auto-play is pending, and then stores it in mediaManager, which
         * releases subscribers waiting on the Maybe. If newInstance returns null, nothing is
         * stored but the emitter still completes.
         */
        private fun handleSubtitleUri(
                activity: FullscreenPlayerIngangActivity,
                ui: MediaUserInterface,
                util: MediaManagerUtil,
                uri: Uri,
                emitter: CompletableEmitter,
                bundle: Bundle,
                subtitleUri: Uri?) {

            ui.applySubtitleController(subtitleUri)

            Handler(util.activity.mainLooper).post {

                MediaManager.newInstance(util.activity, uri, activity.mConnectionCallback, ui, MediaServiceIngang::class.java)?.run {

                    mediaControllerCallback = object : MediaManager.DefaultMediaControllerCallback(this) {
                        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
                            super.onMetadataChanged(metadata)

                            // Layout needs the video size, so it waits for a metadata change after
                            // the player knows its format; mConnectionCallback.onConnected also
                            // tries once.
                            if (activity.mPlaybackService?.exoPlayer?.videoFormat == null) {
                                Log.e(TAG, "비디오가 아직 준비되지 않아서 비디오 크기를 알 수 없음!")
                                return
                            }
                            activity.updateVideoLayout()
                        }
                    }

                    extras = bundle

                    userInterface = ui

                    if (activity.mAutoPlay) {
                        play()
                        activity.mAutoPlay = false
                    }

                    // Storing the manager here is what lets onServiceConnected call connect() on
                    // it.
                    activity.mediaManager.manager = this
                }

                emitter.onComplete()
            }
        }

        /**
         * Swaps a new UI into an existing manager. The old UI's subtitle control is disabled and
         * the new UI's link and menus are set up on the main thread, while the URI, extras and UI
         * are set on the manager directly in the calling thread.
         */
        private fun applyUserInterface(
                manager: MediaManager,
                activity: FullscreenPlayerIngangActivity,
                ui: MediaUserInterface,
                uri: Uri,
                bundle: Bundle,
                subtitleUri: Uri?) {

            val oldUI = manager.userInterface
            Handler(Looper.getMainLooper()).post {
                oldUI!!.disableSubtitleController()
            }
            ui.applySubtitleController(subtitleUri)
            Handler(Looper.getMainLooper()).post {
                ui.mediaManager = manager

                ui.speedController?.makeMenuItems()
                ui.bookmarkController?.makeMenuItems()
                ui.qualityController?.makeMenuItems()
            }

            manager.mediaUri = uri
            manager.extras = bundle

            manager.userInterface = ui

            if (activity.mAutoPlay) {
                manager.play()
                activity.mAutoPlay = false
            }
        }

        /**
         * Repeats the subtitle lookup for the new URI; each outcome, including errors and an empty
         * result, applies the new UI with or without a subtitle.
         */
        private fun updateManager(
                uri: Uri,
                ui: MediaUserInterface,
                bundle: Bundle,
                manager: MediaManager) {

            val client = CredentialedClientBuilder().create().build()
            SubtitleUtil.findSubtitle(uri, client)
                    .subscribe(
                            { subtitleUri ->
                                applyUserInterface(manager, activity, ui, uri, bundle, subtitleUri)
                            },
                            { e ->
                                Log.e(TAG, e.message, e)
                                applyUserInterface(manager, activity, ui, uri, bundle, null)
                            },
                            {
                                applyUserInterface(manager, activity, ui, uri, bundle, null)
                            }
                    )
                    .run {
                        activity.disposables.add(this)
                    }
        }

        /**
         * The free path prefix is used when the lecture's course is a SpecialCourse and the paid
         * prefix otherwise, both taken from the shared Lecture.currentServer.
         */
        private fun makeMovieWebPath(): String {
            return if (lecture.transientCourse is SpecialCourse) {
                Lecture.currentServer.toStringForFree()
            } else {
                Lecture.currentServer.toStringForPaid()
            }
        }

        /**
         * Rebuilt on every read. Only non-empty movie fields produce entries, each being the web
         * path directly followed by the file name. For example, movie set to a file and movie2
         * empty gives a map with only an HD entry.
         */
        private val sources: Map<VideoQuality, Uri>
            get() = activity.run {
                EnumMap<VideoQuality, Uri>(VideoQuality::class.java)
                        .putSource(lecture.movie, VideoQuality.HD, makeMovieWebPath())
                        .putSource(lecture.movie2, VideoQuality.SD, makeMovieWebPath())
                        .putSource(lecture.movieHd, VideoQuality.HD_PLUS, makeMovieWebPath())
                        .putSource(lecture.movieEps, VideoQuality.EPS, makeMovieWebPath())
            }

        /**
         * A URI passed in the intent extra overrides everything else. Without it, a given quality
         * asks the lecture for that quality's URI, and a null quality asks for its default URI.
         */
        private fun getMediaUri(quality: VideoQuality?): Uri? {
            val extras = activity.intent.extras
            return if (extras != null && extras.containsKey("MediaService.EXTRA_MEDIA_URI")) {
                activity.intent.getParcelableExtra<Uri>("MediaService.EXTRA_MEDIA_URI")
            } else {
                if (quality == null) {
                    if (quality != null && sources.containsKey(quality)) {
                        sources[quality]
                    } else {
                        lecture.getVideoUri(activity, activity.mDatabaseManager)
                    }
                } else {
                    lecture.getVideoUri(activity, quality, activity.mDatabaseManager)
                }
            }
        }

        /**
         * The bundle carries the lecture id and the course key as the manager's extras. A Single
         * validates the course and URI, then a Completable resolves the URI again and builds or
         * updates the manager on the main thread.
         */
        fun makeMediaManager(quality: VideoQuality?) = Bundle().run {

            val bundle = this

            putLong(Lecture::class.java.simpleName, lecture.id)
            putString(Course::class.java.simpleName, lecture.transientCourse.typedPk)

            Single.create<Uri> { emitter ->

                if (lecture.transientCourse == null) {
                    emitter.onError(IllegalArgumentException("재생하고자 하는 미디어의 정보를 조회할 수 없습니다."))
                    return@create
                }

                // An unresolvable URI fails the chain here, before any UI is built.
                val uri: Uri? = getMediaUri(quality)
                if (uri == null) {
                    emitter.onError(IllegalArgumentException("재생하고자 하는 미디어의 URI를 알 수 없습니다."))
                    return@create
                }

                emitter.onSuccess(uri)

            }.flatMapCompletable { uri ->

                Completable.create { emitter ->

                    val mediaUri: Uri? = getMediaUri(quality)
                    if (mediaUri == null) {
                        emitter.onError(IllegalArgumentException("재생하고자 하는 미디어의 URI를 알 수 없습니다."))
                        return@create
                    } else {
                        // Leaves the chosen URI as a Crashlytics log entry so later crash reports
                        // show what was playing.
                        FirebaseCrashlytics.getInstance().log("mediaUri ==>> $mediaUri")
                    }

                    // When getVideoUri(activity, true) returns a URI but the chosen mediaUri is
                    // not local media, the user is told playback streams instead of using the
                    // download.
                    if (lecture.getVideoUri(activity, true) != null && !MediaPlaybackService.isLocalMedia(mediaUri)) {
                        UtilityFunctions.showToast(activity, "다운로드된 영상에 오류가 있어서 스트리밍으로 재생됩니다.", Toast.LENGTH_SHORT)
                    }

                    // View work must run on the main thread. An existing manager decides between
                    // creating a new one and updating it.
                    Handler(Looper.getMainLooper()).post {
                        val ui = ui()
                        val manager = activity.mediaManager.manager
                        if (manager == null) {
                            initManager(mediaUri, ui, bundle, emitter)
                        } else {
                            updateManager(mediaUri, ui, bundle, manager)
                        }
                        // Completes right after the work is started, before the subtitle lookup
                        // and manager creation, so subscribers such as bindService in init() run
                        // before the manager exists.
                        emitter.onComplete()
                    }
                }
            }
        }
    }

    /**
     * A tap toggles the controls only once a manager exists. When the surface becomes available it
     * is stored and output is prepared at once if the manager is already connected; otherwise a
     * later connection or prepared callback does it.
     */
    protected fun prepareTextureView() {
        Log.d(TAG, "prepareTextureView() called!")
        findViewById<TextureView>(R.id.texture_view_player).apply {
            setOnClickListener {
                Log.d(TAG, "textureView.setOnClickListener called!")
                if (mediaManager.manager == null) {
                    return@setOnClickListener
                }
                mediaManager.manager?.userInterface?.toggle()
            }

            surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(surface: SurfaceTexture,
                                                       width: Int,
                                                       height: Int) {

                    Log.d(TAG, "onSurfaceTextureAvailable() called!")
                    mSurfaceTexture = surface
                    mediaManager.manager?.run {
                        if (isConnected) {
                            mOutputManager?.prepare(mSurfaceTexture!!)
                        }
                    }
                }

                override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                }

                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                }

                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                    Log.d(TAG, "onSurfaceTextureDestroyed() called!")
                    // Returning true lets the TextureView release the surface itself once this
                    // callback returns.
                    return true
                }
            }
        }
    }

    /**
     * Adds a URI only for a non-empty source and returns the same map, so calls can be chained.
     * For example, a path ending in a slash plus file v.mp4 stores path-then-v.mp4 under the given
     * quality.
     */
    protected fun MutableMap<VideoQuality, Uri>.putSource(source: String?, quality: VideoQuality, movieWebPath: String): MutableMap<VideoQuality, Uri> {
        if (!source.isNullOrEmpty()) {
            val uri = Uri.parse("$movieWebPath$source")
            this[quality] = uri
        }

        return this
    }

    /**
     * Passed to MediaManager.newInstance. On connect it prepares output when a surface, a player
     * and an output manager all exist, then sizes the layout. On suspension it releases output
     * until the next connect.
     */
    protected var mConnectionCallback: MediaBrowserCompat.ConnectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            super.onConnected()
            Log.d(TAG, "mConnectionCallback.onConnected() called")
            Log.d(TAG, "mSurfaceTexture=${mSurfaceTexture ?: "NULL"}")
            if (mSurfaceTexture != null) {
                if (mPlaybackService!!.exoPlayer != null && mOutputManager != null) {
                    mOutputManager!!.prepare(mSurfaceTexture!!)
                }
            }
            updateVideoLayout()
        }

        override fun onConnectionSuspended() {
            Log.d(TAG, "mConnectionCallback.onConnectionSuspended() called")
            super.onConnectionSuspended()
            mOutputManager?.release()
        }

        override fun onConnectionFailed() {
            Log.e(TAG, "mConnectionCallback.onConnectionFailed() called")
        }
    }

    /**
     * Registered on the service in onServiceConnected. It prepares output when the service
     * finishes preparing media and a surface is already present.
     */
    private val mOnMediaPreparedListener = object : MediaPlaybackService.OnPreparedListener {
        override fun onPrepared(mediaUri: Uri) {
            Log.d(TAG, "mOnMediaPreparedListener#onPrepared 작동!!")

            Log.d(TAG, "mSurfaceTexture=${mSurfaceTexture ?: "NULL"}")

            if (mSurfaceTexture != null && mOutputManager != null) {
                mOutputManager!!.prepare(mSurfaceTexture!!)
            }
        }
    }

    /**
     * Added to the service's player once bound. Buffering shows the loading indicator and ready
     * hides it; other states are ignored.
     */
    protected val exoPlayerEventListener: Player.EventListener = object : Player.EventListener {

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when(playbackState) {
                Player.STATE_BUFFERING -> {
                    DYLog.e(TAG, "버퍼링 감지!!!!!!!")
                    if (mediaManager.manager == null) {
                        DYLog.e(TAG, "mediaManager.manager is NULL")
                    }
                    if (mediaManager.manager?.userInterface == null) {
                        DYLog.e(TAG, "mediaManager.manager?.userInterface is NULL")
                    }
                    DYLog.e(TAG, "FullscreenPlayerActivity call showLoading ==>> ${mediaManager.manager?.userInterface}")
                    mediaManager.manager?.userInterface?.showLoading()
                }
                Player.STATE_READY -> {
                    DYLog.e(TAG, "재생 준비 완료!!!!!!!")
                    mediaManager.manager?.userInterface?.hideLoading()
                }
            }
        }
    }

    /**
     * Opens the link in an external app instead of this player, and finishes this activity on
     * every path. When u starts with mobile_free, c ends with 02 and a uri parameter exists, that
     * uri is opened with any video viewer.
     */
    private fun callBeatPlayer(source: Uri) {
        FirebaseCrashlytics.getInstance().log("source: $source")

        if (source.getQueryParameter("u") != null) {
            val u = source.getQueryParameter("u")
            if (u?.startsWith("mobile_free") == true) {
                val c = source.getQueryParameter("c")
                if (c?.endsWith("02") == true) {
                    val uri = source.getQueryParameter("uri")
                    if (uri != null) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setDataAndType(Uri.parse(uri), "video/*")
                        startActivity(intent)
                        finish()
                        return
                    }
                }
            }
        }

        // If the external package is not installed, the store page for it is opened and this
        // activity finishes.
        val packageName = "net.stway.beatplayer"
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        if (launchIntent == null) {
            Toast.makeText(this, "비트플레이어가 설치되지 않았습니다. 비트플레이어 설치 후 다시 시도해주세요.", Toast.LENGTH_SHORT).show()
            startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
            )
            finish()
        } else {
            val sBeat = StringBuilder()
            var sClientId = source.getQueryParameter("s")
            // One specific s value is replaced before it is used as the host; the s query value
            // appended below stays unchanged.
            if (sClientId == "momsschool") {
                sClientId = "www.moms-school"
            }

            // Builds an app link whose host is the s value plus .com, with the link's query values
            // copied in order. A missing parameter is appended as the text null; for example,
            // s=abc with no t gives a host of abc.com and t=null.
            sBeat.append("beatplayer://")
            sBeat.append(sClientId)
            sBeat.append(".com")

            sBeat.append("?t=")
            sBeat.append(source.getQueryParameter("t"))
            sBeat.append("&s=")
            sBeat.append(source.getQueryParameter("s"))
            sBeat.append("&u=")
            sBeat.append(source.getQueryParameter("u"))
            sBeat.append("&sid=")
            sBeat.append(source.getQueryParameter("sid"))
            sBeat.append("&c=")
            sBeat.append(source.getQueryParameter("c"))
            sBeat.append("&p=")
            sBeat.append(source.getQueryParameter("p"))
            sBeat.append("&l=")
            sBeat.append(source.getQueryParameter("l"))
            sBeat.append("&movie_quality=")
            sBeat.append(source.getQueryParameter("movie_quality"))

            Log.e(TAG, sBeat.toString())

            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(sBeat.toString())))
            finish()
        }

    }

    /**
     * On connect, it builds the output manager, marks the service bound, registers the prepared
     * listener, and subscribes to the Maybe so connect() runs as soon as the manager exists,
     * whether already or later.
     */
    private val mPlaybackServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            // 서비스가 성공적으로 연결되었을 때로 생각하면 되겠다.
            Log.e(TAG, "onServiceConnected() called!")

            val binder = service as MediaPlaybackService.LocalBinder
            val playbackService = binder.service

            val subtitleView: SubtitleView = findViewById(R.id.subtitle_view)
            mOutputManager = OutputManager(subtitleView, playbackService)

            // Set before any further work so destroyPlayer() unbinds even if the steps below have
            // not yet produced a manager.
            mPlaybackServiceBound = true

            playbackService.registerOnPreparedListener(mOnMediaPreparedListener)

            val disposable = mediaManager.maybe.subscribe(
                    { manager ->
                        manager.connect()
                    },
                    { e ->
                        Log.e(TAG, e.message, e)
                    }
            )
            disposables.add(disposable)

            mPlaybackService = playbackService

            mPlaybackService?.addExoPlayerEventListener(exoPlayerEventListener)
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            Log.d(TAG, "onServiceDisconnected() called!")
            // Clearing the flag keeps destroyPlayer() from unbinding a connection the system
            // already dropped. mPlaybackService is kept but has its listeners removed.
            mPlaybackServiceBound = false
            mPlaybackService?.run {
                unregisterOnPreparedListener(mOnMediaPreparedListener)
                removeExoPlayerEventListener(exoPlayerEventListener)
            }
        }
    }

    /**
     * Reads the size from the player's current video format and returns silently until one is
     * known. It is called both on connection and on metadata changes.
     */
    fun updateVideoLayout() {
        val format = mPlaybackService?.exoPlayer?.videoFormat ?: return
        val w = format.width
        val h = format.height

        mediaManager.manager?.userInterface?.enableVideoLayoutController(w, h)
    }

    /**
     * Switches lecture or quality on request. A non-zero id loads that lecture locally and keeps
     * the previous course; id 0 keeps the current lecture. It then rebuilds the UI through
     * makeMediaManager with the requested quality.
     */
    private val mNavigateMediaReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                return
            }
            val activity = this@FullscreenPlayerIngangActivity
            val lectureId = intent.getLongExtra("navigate_entity_id", 0)
            Log.e(TAG, "mNavigateMediaReceiver receipt broadcast. lectureId=$lectureId")

            if (lectureId != 0L) {
                LectureService(activity.mDatabaseManager).run {
                    // Requires that a lecture and its course were already loaded; the course is
                    // carried over so the new lecture still has a transientCourse for its sources
                    // and extras.
                    val course = mLecture!!.transientCourse!!
                    mLecture = get(lectureId)
                    mLecture?.transientCourse = course
                }
            }

            // The extra must hold an exact VideoQuality name; an unknown name makes valueOf throw
            // IllegalArgumentException, and a missing extra gives null.
            val quality = intent.getStringExtra("MediaService.EXTRA_MEDIA_QUALITY")?.run {
                VideoQuality.valueOf(this)
            }
            mLecture?.let { lecture ->
                var disposable: Disposable? = null
                disposable = MediaManagerUtil(lecture).makeMediaManager(quality).subscribe(
                        {
                            disposable?.dispose()
                        },
                        {
                            disposable?.dispose()
                        }
                )
            }
        }
    }

    /**
     * For the NO_WIFI_CONNECTION reason it opens this app's settings screen, reusing an existing
     * instance. Any other reason, or none, only finishes the player.
     */
    private val mPrepareErrorReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            intent.getStringExtra("reason")?.run {
                when (this) {
                    "NO_WIFI_CONNECTION" -> {

                        Intent(Intent.ACTION_VIEW, Uri.parse("${this@FullscreenPlayerIngangActivity.getString(R.string.applink_scheme)}://setting")).apply {
                            addFlags(
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        }.run {
                            this@FullscreenPlayerIngangActivity.startActivity(this)
                        }
                    }
                    else -> {
                    }
                }
            }

            this@FullscreenPlayerIngangActivity.finish()
        }
    }

    /**
     * Opens the in-app help page for capture apps through a deep link and closes the player.
     */
    private val mCapturableAppErrorReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val activity = this@FullscreenPlayerIngangActivity
            val helpUrl = activity.getString(R.string.applink_scheme) + "://" +
                    activity.getString(R.string.host_name) + "/" + "?url=" +
                    URLEncoder.encode(activity.getString(R.string.url__player_capturable_app_help))
            val helpDeepLink = Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl))
            activity.startActivity(helpDeepLink)
            activity.finish()
        }
    }
    
    /**
     * Posts to the main looper because the subtitle control changes views, while callers may run
     * on the subtitle lookup's thread. A null URI disables the control and a non-null one enables
     * it.
     */
    protected fun MediaUserInterface.applySubtitleController(subtitleUri: Uri?) {
        Handler(mainLooper).post {
            if (subtitleUri == null) {
                disableSubtitleController()
            } else {
                enableSubtitleController()
            }
        }
    }
}
