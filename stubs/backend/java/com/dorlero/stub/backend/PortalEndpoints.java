/*
 * Stand-in for the server's start-up, push and in-app payment endpoints behind R.string.domain,
 * which can't be had here: device (push token) registration and the check whether a token is
 * registered, the push delivery reports, and the approval of in-app purchases. Its data is
 * data.json "portal"; the portal's pages are under "pages". It grants nothing: an approval only
 * records the purchase it is sent.
 */
package com.dorlero.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class PortalEndpoints {
    private PortalEndpoints() {}

    static void register(BackendStub stub) {
        stub.on("/fcm/register_device.php", call -> registerDevice(data(stub), call));
        stub.on("/fcm/is_registered.php", call -> isRegistered(data(stub), call));
        stub.on("/fcm/respond.php", call -> respond(data(stub), call));
        stub.on("/pay/in_app/approve.php", call -> approve(data(stub), call));
    }

    private static JsonObject data(BackendStub stub) {
        return stub.data().getAsJsonObject("portal");
    }

    /** regId, version, uuid: one device per uuid, its newest token replacing the older one. */
    private static Object registerDevice(JsonObject data, BackendStub.Call call) {
        String regId = call.param("regId"), uuid = call.param("uuid");
        if (isEmpty(regId) || isEmpty(uuid)) return fail(call, "regId와 uuid가 필요합니다.");

        JsonArray devices = data.getAsJsonArray("devices");
        synchronized (devices) {
            for (int i = devices.size() - 1; i >= 0; i--)
                if (uuid.equals(devices.get(i).getAsJsonObject().get("uuid").getAsString())) devices.remove(i);
            JsonObject device = new JsonObject();
            device.addProperty("uuid", uuid);
            device.addProperty("regId", regId);
            device.addProperty("version", call.param("version"));
            device.addProperty("registeredAt", System.currentTimeMillis() / 1000);
            devices.add(device);
        }
        return ok();
    }

    /** token: "true" when a registered device holds it, else "false" (plain text). */
    private static Object isRegistered(JsonObject data, BackendStub.Call call) {
        call.contentType = "text/plain; charset=utf-8";
        String token = call.param("token");
        JsonArray devices = data.getAsJsonArray("devices");
        synchronized (devices) {
            for (JsonElement device : devices)
                if (token != null && token.equals(device.getAsJsonObject().get("regId").getAsString())) return "true";
        }
        return "false";
    }

    /** msgId, rejected, responseRequired, gcmId: the delivery report of one push message. */
    private static Object respond(JsonObject data, BackendStub.Call call) {
        if (isEmpty(call.param("msgId"))) return fail(call, "msgId가 필요합니다.");
        JsonObject report = new JsonObject();
        for (String key : new String[] {"msgId", "rejected", "responseRequired", "gcmId"}) report.addProperty(key, call.param(key));
        report.addProperty("receivedAt", System.currentTimeMillis() / 1000);
        JsonArray reports = data.getAsJsonArray("fcmResponses");
        synchronized (reports) { reports.add(report); }
        return ok();
    }

    /** purchaseToken, products, orderId, packageName, userId: recorded as sent, nothing granted. */
    private static Object approve(JsonObject data, BackendStub.Call call) {
        if (isEmpty(call.param("purchaseToken")) || isEmpty(call.param("products"))) return fail(call, "purchaseToken과 products가 필요합니다.");
        JsonObject purchase = new JsonObject();
        for (String key : new String[] {"purchaseToken", "products", "orderId", "packageName", "userId"}) purchase.addProperty(key, call.param(key));
        purchase.addProperty("receivedAt", System.currentTimeMillis() / 1000);
        JsonArray purchases = data.getAsJsonArray("purchases");
        synchronized (purchases) { purchases.add(purchase); }
        return ok();
    }

    private static JsonObject ok() {
        JsonObject result = new JsonObject();
        result.addProperty("result", "ok");
        return result;
    }

    private static JsonObject fail(BackendStub.Call call, String message) {
        call.status = 400;
        JsonObject result = new JsonObject();
        result.addProperty("result", "fail");
        result.addProperty("message", message);
        return result;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
