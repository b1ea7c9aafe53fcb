/*
 * Wraps a Google Play BillingClient in a bindable Android Service and exposes one-time in-app
 * product queries, purchase launch and consumption as RxJava Singles and Completables. On creation
 * it connects the client, consumes each unconsumed purchase it finds and passes each consume
 * result to the subclass's approve, so the subclass decides how a purchase is confirmed. New
 * purchases arrive through the listener set on the client: each is approved, then consumed, and
 * outcomes go to public subjects that bound callers observe. The client is built in onCreate, and
 * every query method assumes it exists and has connected; onDestroy ends the connection and
 * disposes tracked subscriptions.
 */
package com.dorlero.android.lib.template.service

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.widget.Toast

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.dorlero.android.lib.template.disposeBag
import com.dorlero.libdoyacutils.DYLog

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

abstract class InAppPayService : Service() {
    companion object {
        const val TAG = "InAppPayManager"
    }

    /**
     * Returned from onBind; callers in the same process cast the IBinder to LocalBinder and call
     * getService to reach this instance directly.
     */
    val binder = LocalBinder()

    inner class LocalBinder : Binder() {
        fun getService(): InAppPayService = this@InAppPayService
    }

    class PurchasesResponse(
        val billingResult: BillingResult,
        val purchases: List<Purchase>
    )

    class PurchaseHistoryResponse(
        val billingResult: BillingResult,
        val purchases: List<PurchaseHistoryRecord>?
    )

    class ConsumeResponse(
        val billingResult: BillingResult,
        val purchase: GenericPurchase,
    )

    class ProductDetailsResponse(
        val billingResult: BillingResult,
        val products: List<ProductDetails>
    )

    class PurchasesUpdated(
        val billingResult: BillingResult,
        val purchases: List<Purchase>?
    )

    /**
     * Accepts either a Purchase or a PurchaseHistoryRecord and copies its token and product ids,
     * so a ConsumeResponse can carry either kind; any other type makes the constructor throw
     * InAppPayServiceException.
     */
    class GenericPurchase(
        val purchase: Any
    ) {
        val purchaseToken: String
        val products: List<String>

        init {
            when (purchase) {
                is Purchase -> {
                    purchaseToken = purchase.purchaseToken
                    products = purchase.products
                }
                is PurchaseHistoryRecord -> {
                    purchaseToken = purchase.purchaseToken
                    products = purchase.products
                }
                else -> throw InAppPayServiceException("결제 객체를 생성할 수 없습니다. 올바르지 않은 파라미터입니다.")
            }
        }
    }

    open class InAppPayServiceException(
        message: String? = null,
        cause: Throwable? = null
    ) : Exception(message, cause)

    /**
     * Raised by getProductDetails when the query returns an empty product list.
     */
    class NotFoundInAppProductException(
        message: String? = null,
        cause: Throwable? = null
    ) : InAppPayServiceException(message, cause)

    enum class BillingClientStatus {
        CONNECTED, CONNECTING, DISCONNECTED
    }


    /**
     * Subscriptions kept so onDestroy can dispose of them; filled both from onCreate and from the
     * purchase listener.
     */
    private val disposables = mutableSetOf<Disposable>()
    /**
     * Assigned in onCreate, so calling any query method before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Written by connect and its state listener; starts as DISCONNECTED and is not read anywhere
     * in this class.
     */
    var status: BillingClientStatus = BillingClientStatus.DISCONNECTED

    /**
     * Receives billing errors from the purchase listener and failures of the approve-then-consume
     * chain.
     */
    val errorSubject: Subject<Throwable> = PublishSubject.create()

    /**
     * @see purchasesUpdatedListener 에서 결제 처리에 성공했을때 발행되는 subject
     */
    val purchasedSubject: Subject<Boolean> = PublishSubject.create()

    /**
     * @see purchasesUpdatedListener 에서 사용자가 결제 과정을 취소했을때 발행되는 subject
     */
    val userCanceledSubject: Subject<BillingResult> = PublishSubject.create()

    /**
     * @see purchasesUpdatedListener 에서 결제 처리를 완료하고 백엔드에서 결제 승인 처리를 했을때 발행되는 subject
     */
    val approvalSubject: Subject<Boolean> = PublishSubject.create()

    /**
     * @see purchasesUpdatedListener 에서 결제 처리를 완료하고 백엔드에서 결제 승인 전 대시보드나 기타 어드민 등에서 결제 승인을 하지 못했을때 발행되는 subject
     */
    val pendingPurchaseSubject: Subject<Boolean> = PublishSubject.create()

    /**
     * Called from the purchase listener for each reported purchase; the consume for that purchase
     * starts only after this Completable completes.
     */
    abstract fun approve(purchase: Purchase): Completable

    /**
     * Called at startup for purchases that were already consumed, so here approval comes after
     * consumption.
     */
    abstract fun approve(consumeResponse: ConsumeResponse): Completable

    override fun onCreate() {
        super.onCreate()

        billingClient = BillingClient.newBuilder(this)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()

        // connect must complete before querying purchases; the consume results are then approved
        // concurrently, and an empty list makes the merge complete at once. An error from any step
        // becomes a toast.
        val disposable = connect()
            .andThen(consumeAllPurchases())
            .flatMapCompletable { consumes -> Completable.merge(consumes.map { approve(it) }) }
            .subscribe({}, {
                // The error can arrive on a billing or worker thread, and a Toast must be shown
                // from the main looper.
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(this@InAppPayService, it.message, Toast.LENGTH_LONG).show()
                }
            })

        disposables += disposable
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    override fun onDestroy() {
        super.onDestroy()

        // The client is ended before subscriptions are disposed, so pending billing callbacks no
        // longer reach live emitters.
        billingClient.endConnection()

        // Only still-live subscriptions are disposed; the set itself is kept as is.
        disposables
            .filter { !it.isDisposed }
            .forEach {
                it.dispose()
            }
    }

    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        when (billingResult.responseCode) {
            // success
            BillingResponseCode.OK -> {
                if (purchases != null) {
                    // Each purchase becomes approve followed by consume; ignoreElement drops the
                    // ConsumeResponse so the tasks can be merged as Completables.
                    val approveTasks = purchases.map { approve(it).andThen(consumePurchase(it).ignoreElement()) }

                    if (approveTasks.isNotEmpty()) {
                        // Both subjects can fire for one batch: one PURCHASED and one PENDING
                        // purchase fire purchasedSubject and then pendingPurchaseSubject, each
                        // once however many purchases match.
                        if (purchases.any { purchase -> purchase.purchaseState == Purchase.PurchaseState.PURCHASED }) {
                            purchasedSubject.onNext(true)
                        }
                        if (purchases.any { purchase -> purchase.purchaseState == Purchase.PurchaseState.PENDING }) {
                            pendingPurchaseSubject.onNext(true)
                        }

                        // approvalSubject fires once, only after every task in the batch
                        // completes; the first failing task ends the merge with that error.
                        val disposable = Completable.merge(approveTasks)
                            .subscribe({
                                approvalSubject.onNext(true)
                                DYLog.e(TAG, "백엔드 결제 처리 완료!!")
                            }, {
                                errorSubject.onError(it)
                            })
                        disposeBag(disposable, disposables)
                    }
                }
            }
            // user cancel
            BillingResponseCode.USER_CANCELED -> {
                // The raw BillingResult is passed on so observers can read its code and debug
                // message.
                userCanceledSubject.onNext(billingResult)
            }
            // any error
            else -> errorSubject.onNext(
                InAppPayServiceException("${billingResult.debugMessage} (${billingResult.responseCode})")
            )
        }
    }

    /**
     * status becomes CONNECTING as soon as connect is called, but startConnection runs only when
     * the returned Completable is subscribed.
     */
    private fun connect(): Completable {
        status = BillingClientStatus.CONNECTING

        return Completable.create { emitter ->
            billingClient.startConnection(object : BillingClientStateListener {
                // If the subscriber has already disposed, status drops to DISCONNECTED even when
                // setup succeeded, and the emitter is not signalled.
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (!emitter.isDisposed) {
                        when (billingResult.responseCode) {
                            BillingResponseCode.OK -> {
                                status = BillingClientStatus.CONNECTED
                                emitter.onComplete()
                            }
                            else -> {
                                status = BillingClientStatus.DISCONNECTED
                                emitter.onError(InAppPayServiceException("인앱결제 서비스 연결 실패"))
                            }
                        }
                    } else {
                        status = BillingClientStatus.DISCONNECTED
                    }
                }

                // A later disconnect only updates status; nothing in this class reconnects.
                override fun onBillingServiceDisconnected() {
                    status = BillingClientStatus.DISCONNECTED
                }
            })
        }
    }

    /**
     * Queries a single INAPP product id and succeeds whenever at least one detail comes back,
     * whatever the response code; an empty list fails with NotFoundInAppProductException.
     */
    fun getProductDetails(productId: String): Single<ProductDetailsResponse> {
        return Single.create { emitter ->
            val productList = listOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            )
            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build()

            billingClient.queryProductDetailsAsync(params) { billingResult, productDetailsList ->
                if (!emitter.isDisposed) {
                    if (productDetailsList.size > 0) {
                        emitter.onSuccess(ProductDetailsResponse(billingResult, productDetailsList))
                    } else {
                        emitter.onError(NotFoundInAppProductException("결제할 인앱상품을 찾을 수 없습니다. 고유번호: $productId"))
                    }
                }
            }
        }
    }

    /**
     * Completes once the billing screen has been started, not when the user finishes; the purchase
     * outcome arrives later through purchasesUpdatedListener and the subjects.
     */
    fun launchBillingFlow(
        activity: Activity,
        productId: String
    ): Completable {
        return getProductDetails(productId)
            .flatMapCompletable { response ->
                launchBillingFlow(activity, response.products[0])
                Completable.complete()
            }
    }

    private fun launchBillingFlow(
        activity: Activity,
        productDetails: ProductDetails
    ) {
        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build()
        )

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        // Launch the billing flow
        billingClient.launchBillingFlow(activity, billingFlowParams)
    }

    /**
     * Always succeeds, even when the response code is an error, so callers must check
     * billingResult; the purchase list can be empty.
     */
    fun getNonConsumedPurchases(): Single<PurchasesResponse> {
        return Single.create { emitter ->
            billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            ) { billingResult: BillingResult, purchases: MutableList<Purchase> ->
                DYLog.e(TAG, "onQueryPurchasesResponse")

                if (!emitter.isDisposed) {
                    emitter.onSuccess(PurchasesResponse(billingResult, purchases))
                }
            }
        }
    }

    /**
     * Like getNonConsumedPurchases this never fails, but here the record list may be null.
     */
    fun getPurchaseHistory(): Single<PurchaseHistoryResponse> {
        return Single.create { emitter ->
            billingClient.queryPurchaseHistoryAsync(
                QueryPurchaseHistoryParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            ) { billingResult: BillingResult, purchases: MutableList<PurchaseHistoryRecord>? ->
                DYLog.e(TAG, "onPurchaseHistoryResponse")

                if (!emitter.isDisposed) {
                    emitter.onSuccess(PurchaseHistoryResponse(billingResult, purchases))
                }
            }
        }
    }

    /**
     * Succeeds with whatever BillingResult the consume returns, including failures; the purchase
     * is wrapped in GenericPurchase so approve can read its token and products.
     */
    fun consumePurchase(purchase: Purchase): Single<ConsumeResponse> {
        return Single.create { emitter ->
            val consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

            billingClient.consumeAsync(consumeParams) { billingResult, purchaseToken ->
                if (!emitter.isDisposed) {
                    emitter.onSuccess(
                        ConsumeResponse(
                            billingResult, GenericPurchase(purchase)
                        )
                    )
                }
            }
        }
    }

    /**
     * Same as the Purchase overload, for records from purchase history.
     */
    fun consumePurchase(purchase: PurchaseHistoryRecord): Single<ConsumeResponse> {
        return Single.create { emitter ->
            val consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

            billingClient.consumeAsync(consumeParams) { billingResult, purchaseToken ->
                if (!emitter.isDisposed) {
                    emitter.onSuccess(
                        ConsumeResponse(
                            billingResult, GenericPurchase(purchase)
                        )
                    )
                }
            }
        }
    }

    /**
     * Queries owned purchases and consumes each of them; the query's own response code is not
     * checked.
     */
    fun consumeAllPurchases(): Single<List<ConsumeResponse>> {
        return getNonConsumedPurchases()
            .flatMap { response ->
                consumeAllPurchases(response.purchases)
            }
    }

    fun consumeAllPurchases(purchases: List<Purchase>): Single<List<ConsumeResponse>>{
        // toFuture subscribes each consume as the callable runs, so all requests start together;
        // get then blocks the subscribing thread for each in input order. For purchases A and B
        // this starts two consumeAsync calls and yields [responseA, responseB], and an empty list
        // yields an empty list.
        return Single.fromCallable { purchases.map { consumePurchase(it).toFuture() } }
            .flatMap { Single.just(it.map { f -> f.get() })}
    }

    /**
     * Same future-based consumption as consumeAllPurchases, over purchase history; a null record
     * list is treated as empty.
     */
    fun consumeAllPurchaseHistory(): Single<List<ConsumeResponse>> {
        return getPurchaseHistory()
            .flatMap { response ->
                Single.fromCallable { response.purchases.orEmpty().map { consumePurchase(it).toFuture() } }
                    .flatMap { Single.just(it.map { f -> f.get() }) }
            }
    }
}
