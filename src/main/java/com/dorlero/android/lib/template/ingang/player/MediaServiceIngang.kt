/*
 * Extends the shared media service so that its playback service uses this app's rules for
 * authority checks, subtitles, media hosts, preparation and prepare errors. Before playback, a
 * remote address is first exchanged for a presigned URL. The authority check and subtitle lookup
 * then run, and the result either continues preparation or reports failure. onCreate opens the
 * database, fills the capturable-app set asynchronously and registers a connectivity receiver;
 * onDestroy closes, unregisters and disposes them. The database manager set in onCreate is also
 * read by the authority checker and by mapMetadata, which builds notification metadata from the
 * lecture stored in the extras.
 */
package com.dorlero.android.lib.template.ingang.player

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.RemoteException
import android.support.v4.media.MediaMetadataCompat
import android.widget.Toast

import com.dorlero.android.lib.doyacmediaplayer.DorleroVideoException
import com.dorlero.android.lib.doyacmediaplayer.MediaNotificationManager
import com.dorlero.android.lib.doyacmediaplayer.MediaPlaybackService
import com.dorlero.android.lib.doyacmediaplayer.MediaService
import com.dorlero.android.lib.doyacmediaplayer.MediaSessionCallback
import com.dorlero.android.lib.doyacmediaplayer.NetworkChangeReceiver
import com.dorlero.android.lib.template.TemplateUtilityFunctions
import com.dorlero.android.lib.template.ingang.R
import com.dorlero.android.lib.template.ingang.domain.DatabaseManagerIngang
import com.dorlero.android.lib.template.ingang.domain.entity.CapturableApp
import com.dorlero.android.lib.template.ingang.domain.entity.Lecture
import com.dorlero.android.lib.template.ingang.domain.service.CapturableAppService
import com.dorlero.android.lib.template.ingang.domain.utility.LectureUtility
import com.dorlero.android.lib.template.settings.AppSettings
import com.dorlero.libdoyacutils.ConnectionChecker
import com.dorlero.libdoyacutils.DYLog
import com.google.android.exoplayer2.util.Util

import io.reactivex.CompletableEmitter
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.io.IOException
import java.net.URLEncoder
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

open class MediaServiceIngang : MediaService() {

    /**
     * Null until onCreate assigns it and closed again in onDestroy, so readers outside that window
     * see null or a closed manager.
     */
    open var databaseManager: DatabaseManagerIngang? = null
        protected set

    /**
     * Starts empty and is filled from the web list, or from the local list if the web fetch fails,
     * some time after onCreate. Before that, findCapturableAppRunning finds nothing.
     */
    protected var mCapturableApps: MutableSet<CapturableApp> = HashSet()

    /**
     * A userFlag of 9 or higher gives 10 retries; for example, flag 9 returns 10 while flag 8
     * returns the base class's count.
     */
    override fun getMaxRetryCount(): Int {
        return if (AppSettings.getSettings(this).userFlag >= 9) 10 else super.getMaxRetryCount()
    }

    override fun getKey(): String {
        return TemplateUtilityFunctions.getDeviceUUID(this)
    }

    private inner class IngangSourceAuthorityChecker(context: Context) :
        AbstractSourceAuthorityChecker(context) {
        /**
         * Looks up the lecture from the service's current extras and sends its authority request,
         * carrying the request kind and the media address as movieUrl. makeCallback then completes
         * or fails the emitter. For example, a local file ending in ".dv" sends "ddp", while an
         * https address ending in ".dv" still sends "dsp" because it is not local.
         */
        override fun handleOnlineStatus(mediaUri: Uri, emitter: CompletableEmitter) {
            val lecture = LectureUtility.getLectureFromExtras(
                extras, databaseManager
            )
            // Local ".dv" files are checked as downloads ("ddp"), everything else as streams ("dsp")
            val isLocalDvFile =
                Util.isLocalFileUri(mediaUri) && mediaUri.path?.endsWith(
                    ".dv"
                ) == true
            MediaWebServerUtility(
                mContext,
                mMediaSessionCallback.studyId
            ).checkAuthority(
                lecture, if (isLocalDvFile) "ddp" else "dsp",
                HashMap<String, String>().apply {
                    put("movieUrl", mediaUri.toString())
                },
                makeCallback(emitter, lecture)
            )
        }
    }

    /**
     * Does nothing when playbackService is null, which is also true of the other inject methods
     * below.
     */
    override fun injectSourceAuthorityChecker() {
        playbackService?.sourceAuthorityChecker =
            IngangSourceAuthorityChecker(this)
    }

    override fun injectSubtitleProvider() {
        // The VTT address made from the media address is exchanged for a presigned URL before the
        // lookup, and findSubtitle may complete empty.
        playbackService?.subtitleProvider = { mediaUri: Uri ->
            val vttUri = SubtitleUtil.toVTTUri(mediaUri)
            convertR2PresignedUrl(vttUri).flatMapMaybe { SubtitleUtil.findSubtitle(it) }
        }
    }

    override fun injectMediaHostProvider() {
        // For example, with paidPort 8443 and freePort 8080, an address on port 8443 maps to port
        // 8443. An address with no port (port -1) or any other port maps to 8080.
        playbackService?.mediaHostProvider = { uri: Uri ->
            MovieServer.currentServer(
                this@MediaServiceIngang,
                uri
            ).map {
                // The server's own port of the address's kind: paid when the address names the
                // paid port, else free.
                it.scheme + "://" + it.host + ":" + (if (uri.port == it.paidPort) it.paidPort else it.freePort)
            }
        }
    }

    override fun injectPrepareInterceptor() {
        playbackService?.prepareInterceptor = object : MediaPlaybackService.PrepareInterceptor {
            override fun invoke(
                args: MediaPlaybackService.PrepareArgs,
                next: (MediaPlaybackService.PrepareArgs) -> Unit,
                fail: (Throwable, Bundle?) -> Unit
            ): Boolean {
                // Pairs the address to play with the subtitle address, which is null when none was
                // found.
                class VideoUriContainer(
                    val videoUri: Uri,
                    val vttUri: Uri?
                )

                var d: Disposable? = null
                // Local media is played as given; a remote address is first exchanged for a
                // presigned URL through the server.
                d = (if (MediaPlaybackService.isLocalMedia(args.mediaUri)) Single.just(args.mediaUri)
                else convertR2PresignedUrl(args.mediaUri))
                    .flatMap { videoUri ->
                        val sourceAuthorityChecker = playbackService?.sourceAuthorityChecker
                        // Only builds the check; it runs when chained before the subtitle result
                        // below.
                        val authorityCheck = sourceAuthorityChecker?.check(videoUri, extras)
                        // An explicit subtitle address takes precedence over the provider. The
                        // provider gets the original address, not the presigned one, and toSingle
                        // turns an empty result into an error.
                        val subtitleUri = when {
                            args.subtitleUri != null -> Maybe.fromCallable { args.subtitleUri }
                            else -> playbackService?.subtitleProvider?.invoke(args.mediaUri)
                        }?.toSingle()

                        // onErrorResumeNext covers only the subtitle lookup, so a missing subtitle
                        // plays without one. An authority failure still reaches the error handler,
                        // because andThen is applied after the fallback.
                        subtitleUri?.flatMap { Single.just(VideoUriContainer(videoUri, it)) }
                            ?.onErrorResumeNext(Single.just(VideoUriContainer(videoUri, null)))
                            ?.let { authorityCheck?.andThen(it) ?: it }
                            ?: Single.just(VideoUriContainer(videoUri, null))
                    }
                    .subscribe({
                        // The next step gets the presigned video address, the service's current
                        // extras in place of the incoming args' extras, and the original start
                        // position.
                        next(
                            MediaPlaybackService.PrepareArgs(
                                it.videoUri, it.vttUri,
                                extras, args.position
                            )
                        )
                        DYLog.e(TAG, "자막 발견!! ${it.vttUri}")
                        d?.let { disposable -> if (!disposable.isDisposed) disposable.dispose() }
                    }, {
                        fail(it, extras)
                        DYLog.e(TAG, "권한 오류!! $it")
                        it.printStackTrace()
                        d?.let { disposable -> if (!disposable.isDisposed) disposable.dispose() }
                    })

                // Always returns true right away; preparation goes on later through next or fail.
                return true
            }
        }
    }

    override fun registerPrepareErrorListener() {
        // Only a DorleroVideoException with error code 92 opens the device-initialization page in
        // the app's webview link. Every error, that one included, is then passed to the session
        // callback.
        playbackService?.registerOnPrepareErrorListener(MediaPlaybackService.OnPrepareErrorListener { e: Throwable, extras: Bundle? ->
            if (e is DorleroVideoException && e.errorCode == 92) {
                // Encoded so the page URL can sit as a single query value after "url=".
                val uriStr: String = URLEncoder.encode(
                    getString(R.string.url__device_initialization)
                )
                startActivity(Intent().apply {
                    data = Uri.parse(getString(R.string.applink_scheme) + "://webview?url=" + uriStr)
                    // A Service has no activity task of its own, so Android requires NEW_TASK to
                    // start an activity from it.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                })
            }
            mMediaSessionCallback.handlePrepareError(e, extras)
        })
    }

    override fun onCreate() {
        // Runs before databaseManager is created; work in the base class that reads it at this
        // point sees null.
        super.onCreate()

        databaseManager = DatabaseManagerIngang(this)
        AppSettings.getSettings(this).syncTime()

        val service = CapturableAppService(databaseManager)
        disposables.add(
            service.allFromWeb().subscribe(Consumer {
                DYLog.e(TAG, "SUCCESS!!!!!!!!!!!!!!!!!!!!!!!")
                mCapturableApps.addAll(it.toList())
            }, Consumer {
                DYLog.e(TAG, "FAILURE!!!!!!!!!!!!!!!!!!!!!!!")
                mCapturableApps.addAll(service.all())
            })
        )

        // Connectivity broadcasts go to mNetworkChangeReceiver until onDestroy unregisters it.
        registerReceiver(
            mNetworkChangeReceiver,
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        databaseManager?.close()
        unregisterReceiver(mNetworkChangeReceiver)
        // Disposes every subscription still live but does not clear the set.
        disposables.run {
            for (disposable in this) if (!disposable.isDisposed) disposable.dispose()
        }
    }

    @Throws(RemoteException::class)
    override fun createMediaNotificationManager(): MediaNotificationManager {
        return MediaNotificationManagerIngang(this)
    }

    override fun createMediaSessionCallback(): MediaSessionCallback {
        return MediaSessionCallbackIngang(this)
    }

    protected var mNetworkChangeReceiver: NetworkChangeReceiver = object : NetworkChangeReceiver() {
        // Returns early without reaching the base handler when there is no playback service or
        // current address, or when the media is local.
        override fun onReceive(context: Context, intent: Intent) {
            DYLog.e(
                TAG, "AppSettings.getSettings(context).isAllowStreaming() ===>>> "
                        + AppSettings.getSettings(context).isStreamingAllowed
            )
            if (playbackService == null) return

            val currentUri = playbackService?.currentMediaUri ?: return
            if (MediaPlaybackService.isLocalMedia(currentUri)) return

            val networkStatus = ConnectionChecker(context)
            // True only when a network is up but it is not Wi-Fi, that is, playback is on mobile
            // data.
            if (!networkStatus.isWifiConnected() && networkStatus.isConnected()) {
                if (AppSettings.getSettings(context).isStreamingAllowed) Toast.makeText(
                    context, "Wi-Fi 연결이 끊어졌습니다. 데이터를 사용하여 계속 재생합니다.",
                    Toast.LENGTH_LONG
                ).show()
                else {
                    Toast.makeText(
                        context,
                        "Wi-Fi 연결이 끊어졌습니다. 계속 재생하려면 Wi-Fi가 아닐 때 스트리밍/다운로드를 허용해주세요.",
                        Toast.LENGTH_LONG
                    ).show()
                    // Playback is paused only when streaming over non-Wi-Fi is not allowed;
                    // otherwise a toast is shown and playback continues.
                    mMediaSessionCallback.onPause()
                }
            }
            // Reached in every case that did not return early, including after a pause.
            super.onReceive(context, intent)
        }
    }

    override fun mapMetadata(builder: MediaMetadataCompat.Builder) {
        // With no extras, or no Lecture key in them, the builder is left unchanged.
        if (extras == null) return

        var lecture: Lecture? = null
        if (extras!!.containsKey(Lecture::class.java.simpleName)) lecture = LectureUtility.getLectureFromExtras(
            extras, databaseManager
        )

        if (lecture != null) {
            // For example, ordinal 3 and name "Intro" give the title "3강: Intro".
            val title = lecture.lectureOrdinal.toString() + "강: " + lecture.name
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
            // The lecture name is only the fallback artist, because the course teacher overwrites
            // it when a course is attached.
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, lecture.name)
            if (!lecture.subName.isNullOrEmpty()) {
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, lecture.subName)
            }
            if (lecture.transientCourse != null) {
                builder.putString(
                    MediaMetadataCompat.METADATA_KEY_ART_URI,
                    lecture.transientCourse.getCoverImageUri(this).toString()
                )
                builder.putString(
                    MediaMetadataCompat.METADATA_KEY_ARTIST,
                    lecture.transientCourse.teacher
                )
            }
        }
    }

    fun findCapturableAppRunning(): CapturableApp? {
        DYLog.d(TAG, "findCapturableAppRunning() called!")
        // Returns null when ActivityManager gives no process list.
        val running = (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses ?: return null
        // Returns the first app in set order whose package name appears in the package list of any
        // running process.
        return mCapturableApps.firstOrNull { app -> running.any { app.packageName in it.pkgList.orEmpty() } }
    }

    /**
     * LinkedHashSet keeps subscriptions in insertion order, so onDestroy disposes them in the
     * order they were added.
     */
    protected var disposables: MutableSet<Disposable> = LinkedHashSet()

    /**
     * Sends the address as form field "url" to the server's presigned-URL endpoint and parses the
     * plain-text response body as the new URI. Single.create makes the request lazy, so each
     * subscription sends its own request.
     */
    private fun convertR2PresignedUrl(uri: Uri): Single<Uri> {
        val client = OkHttpClient()
        val body: RequestBody = FormBody.Builder()
            .add("url", uri.toString())
            .build()

        val request: Request = Request.Builder()
            .url(getString(R.string.domain) + "/mer/api/player/r2-presigned-url")
            .post(body)
            .build()

        return Single.create { emitter ->
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    emitter.onError(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    if (!response.isSuccessful) {
                        emitter.onError(IOException("Unexpected code $response"))
                    }
                    // The whole body is read as text; an empty or missing body leads to the error
                    // below.
                    val urlStr: String? = response.body?.string()
                    if (urlStr != null) {
                        emitter.onSuccess(Uri.parse(urlStr)!!)
                    } else {
                        emitter.onError(IOException("Cannot find URL"))
                    }
                }
            })
        }
    }

    companion object {
        private const val TAG = "MediaServiceIngang"
    }
}
