/*
 * Sends a purchase to the backend for approval as an HTTP form POST and reports the result as an
 * RxJava Completable. Both approve overloads reduce their input to a token, a product list and an
 * optional order id, then hand them to post. post builds the body and completes on a 2xx reply or
 * errors otherwise. Nothing is sent until the Completable is subscribed.
 */
package com.dorlero.android.dorlero.art

import com.android.billingclient.api.Purchase
import com.dorlero.android.lib.template.service.InAppPayService
import com.dorlero.android.lib.template.utils.AccountManager
import io.reactivex.Completable
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * In-app purchases of the app: every purchase is approved by the backend (R.string.url__in_app_pay_approve)
 * before it is consumed.
 */
class ArtInAppPayService : InAppPayService() {

    override fun approve(purchase: Purchase): Completable {
        return post(purchase.purchaseToken, purchase.products, purchase.orderId)
    }

    override fun approve(consumeResponse: ConsumeResponse): Completable {
        // The wrapped purchase may be of another type. Only a Purchase supplies an order id;
        // otherwise null goes on, and post sends it as an empty field.
        val purchase = consumeResponse.purchase.purchase
        return post(consumeResponse.purchase.purchaseToken, consumeResponse.purchase.products,
                if (purchase is Purchase) purchase.orderId else null)
    }

    private fun post(purchaseToken: String, products: List<String>, orderId: String?): Completable {
        // Each subscription sends its own request. OkHttp's enqueue calls back on its own thread,
        // so completion or error is emitted there.
        return Completable.create { emitter ->
            val body = FormBody.Builder()
                    .add("purchaseToken", purchaseToken)
                    .add("products", products.joinToString(","))
                    .add("orderId", orderId ?: "")
                    .add("packageName", packageName)
                    .add("userId", AccountManager(this).userId() ?: "")
                    .build()
            val request = Request.Builder()
                    .url(getString(R.string.domain) + getString(R.string.url__in_app_pay_approve))
                    .post(body)
                    .build()
            OkHttpClient().newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (!emitter.isDisposed) emitter.onError(InAppPayServiceException("결제 승인 요청 실패", e))
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response on every path, including the early return when the
                    // subscriber has already disposed.
                    response.use {
                        if (emitter.isDisposed) return
                        if (it.isSuccessful) emitter.onComplete()
                        else emitter.onError(InAppPayServiceException("결제 승인 실패 (${it.code})"))
                    }
                }
            })
        }
    }
}
