/*
 * Decides whether a media URI may be played, as an RxJava Completable that completes when playback
 * is permitted and errors with a DorleroVideoException when it is not. check() takes the offline
 * path when there is no connection and leaves the online path to subclasses. makeCallback() gives
 * subclasses an OkHttp callback that turns a JSON permission reply into completion or an error.
 * The offline path reads app settings and the downloaded file's metadata, which is opened with the
 * device UUID.
 */
package com.dorlero.android.lib.template.ingang.player

import android.content.Context
import android.net.Uri
import android.os.Bundle

import com.dorlero.android.lib.doyacmediaplayer.DorleroVideoException
import com.dorlero.android.lib.doyacmediaplayer.MediaPlaybackService
import com.dorlero.android.lib.doyacmediaplayer.SourceAuthorityChecker
import com.dorlero.android.lib.doyacmediaplayer.VideoCrypto
import com.dorlero.android.lib.template.TemplateUtilityFunctions
import com.dorlero.android.lib.template.settings.AppSettings
import com.dorlero.libdoyacutils.ConnectionChecker
import com.dorlero.libdoyacutils.DYLog

import io.reactivex.Completable
import io.reactivex.CompletableEmitter

import java.io.File
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import com.google.gson.JsonParser

/**
 * mContext is used for the connectivity test, the settings and the device UUID, and subclasses can
 * replace it because it is a protected var.
 */
abstract class AbstractSourceAuthorityChecker(protected var mContext: Context) : SourceAuthorityChecker {
    /**
     * The connection is tested inside create, so every subscription checks it again instead of
     * reusing the state from when check() was called.
     */
    override fun check(mediaUri: Uri, extras: Bundle?): Completable {
        return Completable.create { emitter ->
            if (!ConnectionChecker(mContext).isConnected()) {
                handleOfflineStatus(mediaUri, emitter)
            } else {
                handleOnlineStatus(mediaUri, emitter)
            }
        }
    }

    /**
     * Only a resultCode of 101 completes the emitter; a missing resultCode, any other code, a
     * failed call or an unreadable body all end in an error. playableEntity is not read here.
     */
    protected open fun makeCallback(emitter: CompletableEmitter, playableEntity: Playable): Callback {
        return object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                DYLog.e(TAG, e)
                emitter.onError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // A null body fails the !! with a NullPointerException, which the
                    // RuntimeException catch below turns into the generic permission error.
                    val body = response.body!!.string()
                    DYLog.e(TAG, "body=$body")
                    val parser = JsonParser()
                    val json = parser.parse(body).asJsonObject
                    val resultCodeElement = json["resultCode"]
                    if (resultCodeElement == null) {
                        emitter.onError(
                            DorleroVideoException(
                                "파일 재생 권한을 확인할 수 없습니다."
                            )
                        )
                        return
                    }

                    val resultCode = resultCodeElement.asString
                    // The comparison is on the string value, so a JSON number 101 also matches
                    // through asString.
                    if (resultCode == "101") {
                        emitter.onComplete()
                        return
                    }

                    val errorMessageElement = json["errorMsg"]
                    val errorMessage =
                        errorMessageElement?.asString ?: "파일 재생 권한 오류"
                    // A retCode that is not numeric throws NumberFormatException into the catch,
                    // and an absent one gives code 0. Example: resultCode "200" with retCode "7"
                    // yields an error with code 7 and the errorMsg text, or the default message.
                    val errorCodeElement = json["retCode"]
                    val errorCode =
                        errorCodeElement?.asString?.toInt() ?: 0
                    emitter.onError(
                        DorleroVideoException(
                            errorMessage,
                            null,
                            errorCode
                        )
                    )
                } catch (e: RuntimeException) {
                    // A body that is not JSON, or not an object, is a permission failure as well.
                    DYLog.e(TAG, e)
                    // Unlike onError, tryOnError does not pass the error to the global RxJava
                    // handler when the subscriber has already disposed.
                    emitter.tryOnError(DorleroVideoException("파일 재생 권한을 확인할 수 없습니다."))
                }
            }
        }
    }

    /**
     * The checks run in a fixed order and the first failure ends the check: media that is not
     * local, offline play disabled, unreadable metadata, then expiry.
     */
    protected open fun handleOfflineStatus(mediaUri: Uri, emitter: CompletableEmitter) {
        if (!MediaPlaybackService.isLocalMedia(mediaUri)) {
            emitter.onError(DorleroVideoException("네트워크에 연결되어 있지 않습니다."))
            return
        }

        val appSettings = AppSettings.getSettings(mContext)
        if (!appSettings.offlinePlayAllowed) {
            emitter.onError(DorleroVideoException("오프라인 재생이 허용되지 않았습니다."))
            return
        }

        // The URI path is used as a file path, and extractMetadata gets the device UUID along with
        // the file; a null result is reported as unreadable download information.
        val file = File(mediaUri.path)
        val videoMetadata =
            VideoCrypto.extractMetadata(file, TemplateUtilityFunctions.getDeviceUUID(mContext))
        if (videoMetadata == null) {
            emitter.onError(DorleroVideoException("다운로드한 비디오의 정보를 읽을 수 없습니다."))
            return
        }

        DYLog.e(TAG, "appSettings.getLastSystemTime())=" + appSettings.lastSystemTime)
        // Expiry is judged against the lastSystemTime stored in settings, and the current clock is
        // not read here.
        if (videoMetadata.isExpired(appSettings.lastSystemTime)) {
            emitter.onError(DorleroVideoException("기한이 만료되어 재생할 수 없습니다."))
            return
        }

        emitter.onComplete()
    }

    /**
     * Implementations must end the emitter themselves, for example through a callback from
     * makeCallback().
     */
    protected abstract fun handleOnlineStatus(mediaUri: Uri, emitter: CompletableEmitter)

    companion object {
        private const val TAG = "AbstractSourceAuthorityChecker"
    }
}
