/*
 * Hosts an ExoPlayer inside a bound Android service and turns a media URI into a prepared player.
 * Clients bind through LocalBinder, set the optional providers and interceptor, and register
 * listeners before calling prepare. prepare notifies before-prepare listeners, then either hands
 * control to the interceptor or runs an Rx chain that resolves the host, checks authority and
 * finds a subtitle, and ends in _prepare. _prepare validates local files, rebuilds the player,
 * adds a VTT subtitle track when there is one, and notifies prepared listeners. Every failure
 * routed to handlePrepareError notifies the error listeners, rebuilds the player and clears
 * currentMediaUri.
 */
package com.dorlero.android.lib.doyacmediaplayer

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.webkit.URLUtil
import android.widget.Toast

import com.dorlero.libdoyacutils.DYLog
import com.dorlero.libdoyacutils.security.CredentialedClientBuilder
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.SingleSampleMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.util.Util
import com.google.gson.Gson

import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The MediaPlayer completion callback only releases exoPlayer, and all playback in the shown code
 * goes through ExoPlayer.
 */
class MediaPlaybackService : Service(), MediaPlayer.OnCompletionListener {

    private val TAG = "MediaPlaybackService"

    /**
     * Every onBind returns this same binder, so every client reaches the same service instance and
     * shares its player and listener lists.
     */
    private val mBinder: IBinder = LocalBinder()

    /**
     * Passed unchanged to VideoCrypto.extractMetadata when _prepare validates a local file.
     */
    var key: String? = null
    var sourceAuthorityChecker: SourceAuthorityChecker? = null
    var subtitleProvider: ((Uri) -> Maybe<Uri>)? = null
    var mediaHostProvider: ((Uri) -> Single<String>)? = null
    var prepareInterceptor: PrepareInterceptor? = null
    /**
     * initExoPlayer replaces this on every _prepare and after every prepare error, so a reference
     * kept by a client can point to a released player.
     */
    var exoPlayer: SimpleExoPlayer?= null
        private set
    /**
     * The copy-on-write lists let a listener unregister itself from inside its own callback during
     * forEach without a ConcurrentModificationException.
     */
    private val onBeforePrepareListeners = CopyOnWriteArrayList<(Uri) -> Unit>()
    private val onPreparedListeners = CopyOnWriteArrayList<OnPreparedListener>()
    private val onPrepareErrorListeners = CopyOnWriteArrayList<OnPrepareErrorListener>()
    var lastChangedQuality: VideoQuality? = null
    val mediaChangeSubject = PublishSubject.create<MediaChangeEvent>()!!
    /**
     * Kept here, not only on the player, because initExoPlayer adds each entry to every new
     * player. Adding or removing an entry does not touch the current player, so it takes effect at
     * the next rebuild.
     */
    private val exoPlayerEventListeners = mutableListOf<Player.EventListener>()
    private lateinit var audioManager: AudioManager
    var audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener? = null
    var currentMediaUri: Uri? = null
        private set

    interface OnPreparedListener {
        fun onPrepared(mediaUri: Uri)
    }
    fun interface OnPrepareErrorListener {
        fun onError(reason: Throwable, extras: Bundle?)
    }

    interface PrepareInterceptor {
        /**
         * Returning true means the interceptor owns the request: prepare returns at once, and
         * nothing is prepared unless the interceptor later calls next or fail.
         */
        fun invoke(args: PrepareArgs, next: (PrepareArgs) -> Unit, fail: (Throwable, Bundle?) -> Unit): Boolean
    }

    class MediaChangeEvent(
        val newMediaUri: Uri,
        val oldMediaUri: Uri?,
        val quality: VideoQuality
    )
    class PrepareArgs(
        val mediaUri: Uri,
        val subtitleUri: Uri?,
        val extras: Bundle?,
        val position: Long
    )

    inner class LocalBinder : Binder() {
        val service: MediaPlaybackService
            get() = this@MediaPlaybackService
    }

    override fun onCreate() {
        super.onCreate()
        // Must run before either audio focus method, since audioManager is lateinit.
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        initExoPlayer()
    }

    override fun onBind(intent: Intent): IBinder? {
        return mBinder
    }

    override fun onDestroy() {
        // A player made again after the media service released its own, as by a prepare error,
        // still holds its threads, codecs and buffers.
        exoPlayer?.release()
        super.onDestroy()
    }

    /**
     * Releases any existing player and builds a new one. The -1 sentinels mean there was no
     * previous player. Otherwise volume, speed and pitch carry over: an old player at speed 1.5,
     * pitch 1.0 and volume 0.3 gives a new one with the same three values. playWhenReady is not
     * carried over, which is why _prepare reads isPlaying() first.
     */
    fun initExoPlayer() {
        DYLog.e(TAG, "initExoPlayer() called!!! $this")

        var oldSpeed = -1f
        var oldPitch = -1f
        var oldVolume = -1f
        exoPlayer?.also {
            DYLog.e(TAG, "exoPlayer already EXIST!!!!!!! initializing!!!$this")
            oldSpeed = it.playbackParameters.speed
            oldPitch = it.playbackParameters.pitch
            oldVolume = it.volume
            it.release()
            exoPlayer = null
        }

        exoPlayer = ExoPlayerFactory.newSimpleInstance(this, DefaultTrackSelector()).apply {
            volume = 1f
            if (oldVolume != -1f) {
                volume = oldVolume
            }
            if (oldSpeed != -1f && oldPitch != -1f) {
                playbackParameters = PlaybackParameters(oldSpeed, oldPitch)
            }

            exoPlayerEventListeners.forEach {
                addListener(it)
            }

        }
    }

    fun successfullyRetrievedAudioFocus(): Boolean {
        DYLog.d(TAG, "successfullyRetrievedAudioFocus() called!")
        // Throws IllegalStateException when no listener has been set, before any request reaches
        // AudioManager.
        check(audioFocusChangeListener != null) { "audioFocusChangeListener cannot be null!" }
        val result = audioManager.requestAudioFocus(
            audioFocusChangeListener,
            // Use the music stream.
            AudioManager.STREAM_MUSIC,
            // Request permanent focus.
            AudioManager.AUDIOFOCUS_GAIN)
        DYLog.e(TAG, "successfullyRetrievedAudioFocus::result ==>> $result")
        // Any result other than granted, including a failed or delayed request, gives false.
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    fun abandonAudioFocus() {
        audioManager.abandonAudioFocus(audioFocusChangeListener)
    }

    fun start() {
        exoPlayer?.playWhenReady = true
    }

    fun pause() {
        exoPlayer?.playWhenReady = false
    }

    /**
     * Reports the playWhenReady intent rather than the actual state, so it returns true while
     * buffering and false when there is no player.
     */
    fun isPlaying(): Boolean {
        exoPlayer?.also {
            if (it.playWhenReady) {
                return true
            }
        }
        return false
    }

    fun addExoPlayerEventListener(eventListener: Player.EventListener) {
        exoPlayerEventListeners.add(eventListener)
    }

    fun removeExoPlayerEventListener(eventListener: Player.EventListener) {
        exoPlayerEventListeners.remove(eventListener)
    }

    fun registerOnPreparedListener(listener: OnPreparedListener) {
        this.onPreparedListeners.add(listener)
    }

    fun unregisterOnPreparedListener(listener: OnPreparedListener) {
        this.onPreparedListeners.remove(listener)
    }

    fun registerOnBeforePrepareListener(listener: (Uri) -> Unit) {
        DYLog.e(TAG, "registerOnBeforePrepareListener 호출!!!")
        this.onBeforePrepareListeners.add(listener)
    }

    fun unregisterOnBeforePrepareListener(listener: (Uri) -> Unit) {
        this.onBeforePrepareListeners.remove(listener)
    }

    fun registerOnPrepareErrorListener(listener: OnPrepareErrorListener) {
        this.onPrepareErrorListeners.add(listener)
    }

    fun unregisterOnPrepareErrorListener(listener: OnPrepareErrorListener) {
        this.onPrepareErrorListeners.remove(listener)
    }

    /**
     * Posted to the main looper because _prepare can run on whatever thread the Rx sources emit
     * on.
     */
    private fun showToast(text: CharSequence) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(this@MediaPlaybackService, text, Toast.LENGTH_LONG).show()
        }
    }

    private fun handlePrepareError(error: String, extras: Bundle?) {
        handlePrepareError(DorleroVideoException(error), extras)
    }

    /**
     * Error listeners hear of the failure before the player is rebuilt. The rebuild keeps speed,
     * pitch, volume and the event listeners but drops the failed media. This needs a non-null
     * player.
     */
    private fun handlePrepareError(ex: Throwable, extras: Bundle?) {
        DYLog.e(TAG, "handlePrepareError(Throwable, Bundle) called!!!!")
        onPrepareErrorListeners.forEach { listener ->
            listener.onError(ex, extras)
        }
        exoPlayer!!.release()
        initExoPlayer()
        currentMediaUri = null
    }

    /**
     * These overloads default the subtitle to null and the position to 0. A position of 0 means
     * _prepare does not seek.
     */
    fun prepare(mediaUri: Uri, extras: Bundle?) {
        prepare(mediaUri, extras, 0)
    }

    fun prepare(mediaUri: Uri, subtitleUri: Uri?, extras: Bundle?) {
        prepare(mediaUri, subtitleUri, extras, 0)
    }
    fun prepare(mediaUri: Uri, extras: Bundle?, position: Long) {
        prepare(mediaUri, null, extras, position)
    }
    fun prepare(mediaUri: Uri, subtitleUri: Uri?, extras: Bundle?, position: Long) {
        onBeforePrepareListeners.forEach {
            it.invoke(mediaUri)
        }

        // An interceptor that returns true takes over the whole flow. Its next callback goes
        // straight to _prepare, which skips host rewriting, the authority check and the subtitle
        // lookup, and its fail callback goes to the error path. A null interceptor or a false
        // result falls through to the default flow. _prepare runs on the main thread, as start()
        // does, so a play arriving meanwhile is not lost between isPlaying() and the new player.
        if (prepareInterceptor?.invoke(PrepareArgs(mediaUri, subtitleUri, extras, position), { args ->
                Handler(Looper.getMainLooper()).post { _prepare(args.mediaUri, args.subtitleUri, args.extras, args.position) }
            }, { throwable, bundle ->
                handlePrepareError(throwable, bundle)
            }) == true) {
            return
        }

        // Without a host provider, the host is taken from the media URI itself.
        val mediaHost = mediaHostProvider?.invoke(mediaUri) ?: run {
            Single.defer {
                Single.just("${mediaUri.scheme}://${mediaUri.host}" + if (mediaUri.port != -1) ":${mediaUri.port}" else "")
            }
        }

        var realUri = mediaUri
        mediaHost.flatMapMaybe<Uri> { host ->
            realUri = if (isLocalMedia(mediaUri)) {
                mediaUri
            } else {
                Uri.parse(host + mediaUri.path)
            }
            DYLog.e(TAG, "realUri ===>>> $realUri")
            val authCompletable = sourceAuthorityChecker?.check(realUri, extras)
            // An explicit subtitleUri wins. subtitleProvider is asked only when none was given,
            // and it receives the rewritten URI.
            val subtitleMaybe = subtitleUri?.let {
                Maybe.fromCallable {
                    it
                }
            } ?: subtitleProvider?.invoke(realUri)
            // The result is a Maybe that emits a subtitle URI, completes empty, or errors. When
            // both exist, the authority check must complete before the subtitle lookup is
            // subscribed, so a rejected check skips the lookup.
            if (authCompletable != null && subtitleMaybe != null) {
                return@flatMapMaybe authCompletable.andThen(subtitleMaybe)
            } else if (authCompletable != null) {
                return@flatMapMaybe authCompletable.andThen(Maybe.create<Uri> {
                    it.onComplete()
                })
            }
            return@flatMapMaybe subtitleMaybe ?: Maybe.create<Uri> {
                it.onComplete()
            }
        }
            .apply {
                var d: Disposable? = null
                // Each of the three terminal callbacks ends in exactly one of _prepare with a
                // subtitle, _prepare without one, or handlePrepareError. No observeOn is applied,
                // so they run on the thread the providers emit on. Disposing after the terminal
                // event releases the subscription.
                d = subscribe({ subtitleUri ->
                    _prepare(realUri, subtitleUri, extras, position)
                    DYLog.e(TAG, "자막 발견!! $subtitleUri")
                    d?.takeIf { !it.isDisposed }?.dispose()
                }, { error ->
                    handlePrepareError(error, extras)
                    DYLog.e(TAG,"권한 오류!! $error")
                    error.printStackTrace()
                    d?.takeIf { !it.isDisposed }?.dispose()
                }, {
                    _prepare(realUri, null, extras, position)
                    DYLog.e(TAG, "작업 완료!!")
                    d?.takeIf { !it.isDisposed }?.dispose()
                })
            }
    }

    /**
     * Does the actual player setup, both for the default flow and for the interceptor's next
     * callback.
     */
    private fun _prepare(
        mediaUri: Uri,
        subtitleUri: Uri?,
        extras: Bundle?,
        position: Long
    ) {
        DYLog.e(TAG, "_prepare(Uri, Bundle, long) called!!!!")
        DYLog.e(TAG, "_prepare::subtitleUri ==>> $subtitleUri")

        // 로컬 미디어를 준비하는 경우는 해당 미디어가 만료되지 않았는지 검증함.
        var isLocalMedia = false
        // Local files are validated before the player is touched.
        if (isLocalMedia(mediaUri)) {
            isLocalMedia = true
            // A null result, meaning the metadata cannot be read, and an expired result both stop
            // here through handlePrepareError, before the player is rebuilt.
            val metadata = VideoCrypto.extractMetadata(File(mediaUri.path!!), key)
            if (metadata == null) {
                val msg =  "다운로드한 비디오의 정보를 읽을 수 없습니다."
                handlePrepareError(msg, extras)
                return
            } else {
                DYLog.e(TAG, "metadata=${Gson().toJson(metadata)}" )
                DYLog.e(TAG, "metadata.isExpired()=${if(metadata.isExpired()) "TRUE" else "FALSE"}")
                if (metadata.isExpired()) {
                    val msg  = "기한이 만료되어 재생할 수 없습니다. 11 ${metadata.expiry}"
                    handlePrepareError(msg, extras)
                    return
                }
            }
        }

        // Read before initExoPlayer because the new player starts paused; this keeps a playing
        // player playing on the new media.
        val isPlaying = isPlaying()
        initExoPlayer()
        val mediaSource = makeMediaSourceFromUri(mediaUri)
        DYLog.e(TAG,"subtitleUri ==>> $subtitleUri")
        // The subtitle is loaded as a single Korean VTT sample with unknown duration. HTTP(S) URIs
        // use the credentialed OkHttp client, and others use the default factory.
        // MergingMediaSource adds it as a text track beside the media.
        val newSubtitleSource = subtitleUri?.let { uri ->
            DYLog.e(TAG, uri.toString())
            val userAgent = Util.getUserAgent(this, "dorlero")
            val dataSourceFactory = when {
                URLUtil.isHttpUrl(uri.toString()) || URLUtil.isHttpsUrl(uri.toString()) -> {
                    OkHttpDataSourceFactory(CredentialedClientBuilder().create().build(), userAgent, null)
                }
                else -> {
                    DefaultDataSourceFactory(applicationContext, userAgent)
                }
            }
            val textFormat = Format.Builder()
                .setSampleMimeType(MimeTypes.TEXT_VTT)
                .setSelectionFlags(Format.NO_VALUE)
                .setLanguage("ko")
                .build()
            val sas = SingleSampleMediaSource.Factory(dataSourceFactory).createMediaSource(uri, textFormat, C.TIME_UNSET)
            MergingMediaSource(mediaSource, sas)
        }
        DYLog.e(TAG, "source ==>> ${newSubtitleSource ?: mediaSource}")
        // Prepare the player with the source.
        val finalMediaSource = newSubtitleSource ?: mediaSource
        // The two true flags reset position and state, so playback starts at 0 until the seek
        // below.
        exoPlayer!!.prepare(finalMediaSource, true, true)
        if (isPlaying) {
            exoPlayer!!.playWhenReady = true
        }
        if (position > 0L) {
            exoPlayer!!.seekTo(position)
        }
        // The new player has no video surface, so a view must attach one after this call.
        exoPlayer!!.setVideoSurface(null)
        currentMediaUri = mediaUri

        onPreparedListeners.forEach { listener ->
            listener.onPrepared(mediaUri)
        }

        // The toast text depends only on whether the URI was treated as a local .dv file.
        val toastMessage = if (isLocalMedia) "다운로드 재생" else "스트리밍 재생"
        showToast(toastMessage)
    }

    /**
     * Unlike initExoPlayer, this keeps the same player instance for a later prepare. It needs a
     * non-null player.
     */
    fun stop() {
        exoPlayer!!.setVideoSurface(null)
        exoPlayer!!.stop()
        currentMediaUri = null
    }

    override fun onCompletion(mp: MediaPlayer?) {
        DYLog.e(TAG, "onCompletion() called")
        exoPlayer?.release()
    }

    /**
     * Only URIs that Util.inferContentType classifies as TYPE_OTHER are accepted. A ".mp4" path
     * passes, but a ".m3u8" path is TYPE_HLS and throws IllegalStateException, even over HTTPS.
     */
    private fun makeMediaSourceFromUri(uri: Uri): MediaSource {
        DYLog.e(TAG, "makeMediaSourceFromUri() called with uri=$uri")
        val type = Util.inferContentType(uri)

        val userAgent = Util.getUserAgent(this, "dorlero")
        val dataSourceFactory = when (type) {
            C.TYPE_OTHER -> {
                DorleroDataSourceFactory(this, userAgent, null)
            }
            else -> {
                throw IllegalStateException("Unsupported type: $type")
            }
        }
        return ExtractorMediaSource.Factory(when {
            // HTTP(S) URIs load through the credentialed OkHttp client, and anything else uses
            // DorleroDataSourceFactory.
            URLUtil.isHttpUrl(uri.toString()) || URLUtil.isHttpsUrl(uri.toString()) -> {
                OkHttpDataSourceFactory(CredentialedClientBuilder().create().build(), userAgent, null)
            }
            else -> {
                dataSourceFactory
            }
        } ).createMediaSource(uri)
    }

    companion object {
        /**
         * True only for a URI that Util.isLocalFileUri accepts and whose path ends in ".dv". A
         * local "a.dv" counts; a local "a.mp4" does not, so it goes through host rewriting and
         * skips the expiry check.
         */
        fun isLocalMedia(mediaUri: Uri): Boolean {
            val isLocalMedia = Util.isLocalFileUri(mediaUri)
            return isLocalMedia && (mediaUri.path?.endsWith(".dv") ?: false)
        }
    }


}
