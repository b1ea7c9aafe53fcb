/*
 * Tests of the in-app payment service, built as its app subclass. With no Play billing connection
 * the service shows a toast, reports DISCONNECTED, fails launchBillingFlow with
 * NotFoundInAppProductException, and the backend records no purchase. The second test puts
 * PlayBilling into the service's private billingClient by reflection and feeds purchases to the
 * service's own purchasesUpdatedListener as Play would. It then checks that the backend approves a
 * purchase before it is consumed, and that a failed approval emits an error and leaves the
 * purchase unconsumed.
 */
package com.dorlero.android.lib.template.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.dorlero.android.dorlero.art.AppHost;
import com.dorlero.android.dorlero.art.ArtInAppPayService;
import com.google.gson.JsonArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.reactivex.observers.TestObserver;

/** J32 in-app billing: Play billing is unavailable on this host; a purchase is approved on the backend before it is consumed. */
@RunWith(RobolectricTestRunner.class)
public class InAppPayServiceTest {
    @Rule public AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Polls up to 100 times, 50 ms apart, idling the main looper each round; it does not fail on
     * timeout, so the assertions after it decide.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The backend's list of approved purchases, one entry for each approval.
     */
    private JsonArray approved() { return host.backend.data().getAsJsonObject("portal").getAsJsonArray("purchases"); }

    @Test
    public void withBillingUnavailableTheFlowFailsAndNothingIsApproved() throws Exception {
        InAppPayService service = Robolectric.buildService(ArtInAppPayService.class).create().get();
        // The connection attempt ends without a result the test can call, so its toast is awaited.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("인앱결제 서비스 연결 실패", ShadowToast.getTextOfLatestToast());
        assertEquals(InAppPayService.BillingClientStatus.DISCONNECTED, service.getStatus());

        // A plain Activity is enough to host the flow; test() subscribes, and the error is awaited
        // before it is checked.
        TestObserver<Void> flow = service.launchBillingFlow(Robolectric.setupActivity(Activity.class), "course_1").test();
        waitFor(() -> flow.errorCount() > 0);
        flow.assertError(InAppPayService.NotFoundInAppProductException.class);
        assertEquals(0, approved().size());
    }

    @Test
    public void aPurchaseIsApprovedBeforeItIsConsumedAndStaysUnconsumedWhenApprovalFails() throws Exception {
        InAppPayService service = Robolectric.buildService(ArtInAppPayService.class).create().get();
        List<String> consumed = Collections.synchronizedList(new ArrayList<>());
        set(service, "billingClient", new PlayBilling(consumed, this::approved));
        // After billingClient has been replaced, this is the listener the service gave to billing;
        // calling it plays Play's part in delivering purchases.
        PurchasesUpdatedListener play = (PurchasesUpdatedListener) get(service, "purchasesUpdatedListener");
        // Both subjects are subscribed before any purchase is fed in, so the emissions it causes
        // are seen.
        TestObserver<Boolean> approvals = service.getApprovalSubject().test();
        TestObserver<Throwable> errors = service.getErrorSubject().test();

        play.onPurchasesUpdated(ok(), Collections.singletonList(purchase("token-1")));
        waitFor(() -> approvals.valueCount() > 0);
        approvals.assertValue(true);
        assertEquals("token-1", approved().get(0).getAsJsonObject().get("purchaseToken").getAsString());
        assertEquals("course_1", approved().get(0).getAsJsonObject().get("products").getAsString());
        // The entry shows the consume ran when the backend already held one approval, so approval
        // came first.
        assertEquals(Collections.singletonList("token-1 after 1 approvals"), consumed);

        // With the server stopped, the second purchase cannot be approved: an
        // InAppPayServiceException is emitted and no second consume is recorded.
        host.backend.stop();
        play.onPurchasesUpdated(ok(), Collections.singletonList(purchase("token-2")));
        waitFor(() -> errors.errorCount() > 0);
        errors.assertError(InAppPayService.InAppPayServiceException.class);
        assertEquals(1, consumed.size());
    }

    private static BillingResult ok() { return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(); }

    /**
     * The token is also put into orderId so each purchase differs; productId course_1 is what the
     * backend stores as products.
     */
    private Purchase purchase(String token) throws Exception {
        return new Purchase("{\"orderId\":\"GPA.0000-" + token + "\",\"packageName\":\"" + app.getPackageName() + "\",\"productId\":\"course_1\","
                + "\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"" + token + "\",\"quantity\":1,\"acknowledged\":false}", "signature");
    }

    private static Object get(Object target, String name) throws Exception {
        // The field is looked up on InAppPayService, not on the target's class, because
        // getDeclaredField does not see fields declared on the superclass of ArtInAppPayService.
        Field field = InAppPayService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = InAppPayService.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Play's side of a connected billing client, as far as consuming goes: records each consume with the approvals made by then. */
    private static class PlayBilling extends BillingClient {
        private final List<String> consumed;
        /**
         * Read at consume time, so the recorded count is the backend's approvals at that moment.
         */
        private final java.util.function.Supplier<JsonArray> approvals;

        PlayBilling(List<String> consumed, java.util.function.Supplier<JsonArray> approvals) {
            this.consumed = consumed;
            this.approvals = approvals;
        }

        /**
         * Records the token with the current approval count, then answers OK for that token at
         * once.
         */
        @Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            consumed.add(params.getPurchaseToken() + " after " + approvals.get().size() + " approvals");
            listener.onConsumeResponse(ok(), params.getPurchaseToken());
        }

        /**
         * Reports a ready, connected client so the service goes on to consume.
         */
        @Override public void endConnection() {}
        @Override public boolean isReady() { return true; }
        @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
        /**
         * Every call outside consuming throws, so any unexpected use by the service fails the
         * test.
         */
        @Override public BillingResult isFeatureSupported(String feature) { throw new UnsupportedOperationException(); }
        @Override public BillingResult launchBillingFlow(Activity activity, com.android.billingclient.api.BillingFlowParams params) { throw new UnsupportedOperationException(); }
        @Override public BillingResult showInAppMessages(Activity activity, com.android.billingclient.api.InAppMessageParams params, com.android.billingclient.api.InAppMessageResponseListener listener) { throw new UnsupportedOperationException(); }
        @Override public void acknowledgePurchase(com.android.billingclient.api.AcknowledgePurchaseParams params, com.android.billingclient.api.AcknowledgePurchaseResponseListener listener) { throw new UnsupportedOperationException(); }
        @Override public void launchPriceChangeConfirmationFlow(Activity activity, com.android.billingclient.api.PriceChangeFlowParams params, com.android.billingclient.api.PriceChangeConfirmationListener listener) { throw new UnsupportedOperationException(); }
        @Override public void queryProductDetailsAsync(com.android.billingclient.api.QueryProductDetailsParams params, com.android.billingclient.api.ProductDetailsResponseListener listener) { throw new UnsupportedOperationException(); }
        @Override public void queryPurchaseHistoryAsync(com.android.billingclient.api.QueryPurchaseHistoryParams params, com.android.billingclient.api.PurchaseHistoryResponseListener listener) { throw new UnsupportedOperationException(); }
        @Override public void queryPurchaseHistoryAsync(String type, com.android.billingclient.api.PurchaseHistoryResponseListener listener) { throw new UnsupportedOperationException(); }
        @Override public void queryPurchasesAsync(com.android.billingclient.api.QueryPurchasesParams params, com.android.billingclient.api.PurchasesResponseListener listener) { throw new UnsupportedOperationException(); }
        @Override public void queryPurchasesAsync(String type, com.android.billingclient.api.PurchasesResponseListener listener) { throw new UnsupportedOperationException(); }
        @Override public void querySkuDetailsAsync(com.android.billingclient.api.SkuDetailsParams params, com.android.billingclient.api.SkuDetailsResponseListener listener) { throw new UnsupportedOperationException(); }
        @Override public void startConnection(com.android.billingclient.api.BillingClientStateListener listener) { throw new UnsupportedOperationException(); }
    }
}
