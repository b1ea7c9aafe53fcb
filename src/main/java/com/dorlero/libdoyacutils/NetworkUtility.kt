/*
 * Helper for form POSTs over OkHttp. post builds a form body, enqueues the call and returns at
 * once. The result reaches the given callback on an OkHttp thread.
 */
package com.dorlero.libdoyacutils

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class NetworkUtility {
    companion object {
        private const val TAG = "NetworkUtility"

        /**
         * params 를 폼으로 POST 한다. 값이 null 인 항목은 보내지 않는다.
         * callback 이 없으면 응답은 읽지 않고 닫는다.
         */
        fun post(url: String, params: Map<String, String?>, callback: Callback? = null, client: OkHttpClient = OkHttpClient()) {
            val builder = FormBody.Builder()
            params.forEach { (key, value) -> value?.let { builder.add(key, it) } }

            val request = Request.Builder()
                .url(url)
                .post(builder.build())
                .build()

            client.newCall(request).enqueue(callback ?: object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    DYLog.e(TAG, e.message, e)
                }

                override fun onResponse(call: Call, response: Response) {
                    // Closing the unread response releases its connection.
                    response.close()
                }
            })
        }
    }
}
