package com.dorlero.android.lib.template.ingang.player

import android.net.Uri
import android.util.Log

import com.dorlero.android.lib.doyacmediaplayer.MediaPlaybackService
import com.dorlero.libdoyacutils.security.CredentialedClientBuilder

import io.reactivex.Maybe
import io.reactivex.MaybeEmitter

import java.io.File
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class SubtitleUtil {

    companion object {
        private const val TAG = "SubtitleUtil"

        /**
         * Emits the subtitle Uri when one exists, otherwise completes empty. Network failures also
         * complete empty rather than signalling an error.
         */
        fun findSubtitle(mediaUri:Uri, client:OkHttpClient = CredentialedClientBuilder().create().build()):Maybe<Uri> {
            return Maybe.create {
                if (!MediaPlaybackService.isLocalMedia(mediaUri)) {
                    findRemote(mediaUri, client, it)
                } else {
                    findLocal(mediaUri, it)
                }
            }
        }

        private fun findRemote(mediaUri: Uri, client:OkHttpClient, emitter: MaybeEmitter<Uri>) {
            val vttUri = toVTT(mediaUri)
            client.newCall(Request.Builder().url(vttUri.toString()).build()).enqueue(object: Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, e.message, e)
                    Log.e(TAG, "vttUri ==> $vttUri")
                    emitter.onComplete()
                }

                override fun onResponse(call: Call, response: Response) {
                    // Only the code is read, so the response is closed at once.
                    response.close()
                    Log.e(TAG, response.code.toString())
                    Log.e(TAG, vttUri.toString())
                    if (response.code == 200) {
                        Log.e(TAG, "vttUri ==> $vttUri")
                        // The onComplete after onSuccess is ignored, since a Maybe ends at its
                        // first terminal event.
                        emitter.onSuccess(vttUri)
                    }
                    emitter.onComplete()
                }

            })
        }

        private fun findLocal(mediaUri: Uri, emitter: MaybeEmitter<Uri>) {
            // The .vtt file must sit beside the .dv file with the same base name.
            val uri = dvToVTT(mediaUri)
            val file = File(uri.path)
            Log.e(TAG, "findLocal ==>> $file")
            if (file.exists()) {
                Log.e(TAG, "findLocal ==>> EXISTS")
                emitter.onSuccess(uri)
                emitter.onComplete()
            } else {
                Log.e(TAG, "findLocal ==>> NOT EXISTS")
                emitter.onComplete()
            }
        }

        /**
         * Creates VTT Uri by modifying File Name of input Uri
         *
         * @param mediaUri must be type of MP4
         * @return VTT Uri
         */
        fun toVTTUri(mediaUri:Uri):Uri {
            // Drops an optional _hd, _h, _m or _he suffix before .mp4. For example, "lec_hd.mp4"
            // becomes "lec.vtt" and "lec.mp4" becomes "lec.vtt". The pattern is unanchored, so
            // every match anywhere in the string is replaced.
            val str = mediaUri.toString().replace(Regex("((_?hd)|(_?h)|(_?m)|(_?he))?\\.mp4"), ".vtt")
            return Uri.parse(str)
        }

        fun toVTT(mediaUrl:String):String {
            return mediaUrl.replace(Regex("((_?hd)|(_?h)|(_?m)|(_?he))?\\.mp4"), replacement = ".vtt")
        }

        /**
         * Creates VTT Uri by modifying File Name of input Uri
         *
         * @param mediaUri must be type of MP4
         * @return VTT Uri
         */
        private fun toVTT(mediaUri:Uri) = toVTTUri(mediaUri)

        /**
         * Creates VTT Uri by modifying File Name of input Uri
         *
         * @param mediaUri must be type of DV
         * @return VTT Uri
         */
        private fun dvToVTT(mediaUri: Uri):Uri {
            // Only a trailing ".dv" is replaced, so "/a/lec.dv" becomes "/a/lec.vtt".
            val str = mediaUri.toString().replace(Regex("\\.dv$"), ".vtt")
            return Uri.parse(str)
        }
    }
}
