/*
 * Picks which streaming server a media URI should play from. Each enum entry pairs a scheme and
 * host with separate free and paid ports, and the two string methods turn an entry into a base
 * URL. findByUri maps a URI back to an entry by scheme and host. currentServer asks a backend,
 * through an encrypted form POST, which host to use and maps the reply to an entry. Local media,
 * non-200 replies, empty bodies and unknown hosts all resolve to MAIN, while network failures
 * reach the Single as errors.
 */
package com.dorlero.android.lib.template.ingang.player

import android.content.Context
import android.net.Uri

import com.dorlero.android.lib.doyacmediaplayer.MediaPlaybackService
import com.dorlero.android.lib.template.ingang.R
import com.dorlero.android.lib.template.utils.AccountManager
import com.dorlero.libdoyacutils.DYLog
import com.dorlero.libdoyacutils.security.AESCryptor

import io.reactivex.Single

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

enum class MovieServer(val scheme:String, val host:String, val freePort:Int, val paidPort:Int) {
    MAIN(scheme = "http",
        host = "stream-a.example",
        freePort = 1935,
        paidPort = 88),
    BACKUP_1(scheme = "http",
        host = "stream-b.example",
        freePort = 1935,
        paidPort = 88),
    BACKUP_2(scheme = "http",
        host = "stream-c.example",
        freePort = 1935,
        paidPort = 88),
    BACKUP_3(scheme = "http",
        host = "stream-d.example",
        freePort = 1935,
        paidPort = 88);

    fun toStringForFree() = "${scheme}://${host}:${freePort}/"
    fun toStringForPaid() = "${scheme}://${host}:${paidPort}/"

    companion object {
        private const val TAG = "MovieServer"

        fun findByUri(uri:Uri):MovieServer {
            MovieServer.values().forEach {
                if (it.scheme == uri.scheme && it.host == uri.host) return it
            }
            return MAIN
        }

        fun currentServer(context:Context, mediaUri:Uri):Single<MovieServer> {

            // Nothing runs until subscription, and for remote media the result is emitted later on
            // OkHttp's callback thread, not on the subscriber's thread.
            return Single.create {
                DYLog.e(TAG, "currentServer called!! ==>> PHASE 1")
                // Local files never need a server lookup, so they resolve at once without a
                // request.
                if (MediaPlaybackService.isLocalMedia(mediaUri)) {
                    it.onSuccess(MovieServer.MAIN)
                    DYLog.e(TAG, "currentServer called!! ==>> PHASE 2")
                    return@create
                }
                // A new client is built on every call, so no connection pool is shared between
                // lookups.
                val client = OkHttpClient.Builder().build()
                val cryptor = AESCryptor()
                val builder = FormBody.Builder()
                // Both form fields are encrypted before sending.
                builder.add("userId", cryptor.encrypt(AccountManager(context).userId()))
                builder.add("path", cryptor.encrypt(mediaUri.toString()))
                val body = builder.build()

                // The endpoint URL is the concatenation of two string resources.
                client.newCall(Request.Builder().url("${context.getString(R.string.domain)}${context.getString(R.string.url__player_current_movie_server)}").post(body).build()).enqueue(object:
                    Callback {
                    override fun onFailure(call:Call, e:IOException) {
                        DYLog.e(TAG, "currentServer called!! ==>> PHASE 3-1")
                        it.onError(e)
                    }
                    override fun onResponse(call:Call, response:Response) {
                        DYLog.e(TAG, "currentServer called!! ==>> PHASE 3 URL: => ${call.request().url}")
                        if (response.code == 200) {
                            DYLog.e(TAG, "currentServer called!! ==>> PHASE 3-2")
                            // The response body is the host name of the server to use
                            val serverHost = response.body?.string()
                            if (serverHost != null) {
                                DYLog.e(TAG, "targetServer ===>> $serverHost")
                                // The body must equal a host exactly, so any extra whitespace
                                // misses every branch. Each return leaves onResponse, so only one
                                // onSuccess fires.
                                when (serverHost) {
                                    MovieServer.BACKUP_1.host -> {
                                        it.onSuccess(MovieServer.BACKUP_1);return
                                    }
                                    MovieServer.BACKUP_2.host -> {
                                        it.onSuccess(MovieServer.BACKUP_2);return
                                    }
                                    MovieServer.MAIN.host -> {
                                        it.onSuccess(MovieServer.MAIN);return
                                    }
                                    MovieServer.BACKUP_3.host -> {
                                        it.onSuccess(MovieServer.BACKUP_3);return
                                    }
                                }
                                it.onSuccess(MovieServer.MAIN)
                                return
                            }
                        }
                        // Non-200 codes and null bodies end here as MAIN rather than as an error.
                        DYLog.e(TAG, "currentServer called!! ==>> PHASE 3-3 // response.code() ==>> ${response.code}")
                        it.onSuccess(MovieServer.MAIN)
                        return
                    }
                })
            }
        }
    }

}
