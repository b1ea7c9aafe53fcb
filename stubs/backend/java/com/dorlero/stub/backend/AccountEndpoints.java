/*
 * Stand-in for the backend's account and utility endpoints (part of BackendStub): OAuth token
 * issue, auto-login and refresh, the legacy RSA device login and its login status, server time,
 * the empty session page, IP info and the cloud-flare R2 presigned URLs. Data under the
 * "accounts" key of data.json; the tokens and logins it issues are kept there too, under
 * "issued", so a test can read or change them.
 */
package com.dorlero.stub.backend;

import com.dorlero.libdoyacutils.security.AESCryptor;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class AccountEndpoints {
    private final JsonObject data;
    private final JsonObject accessTokens, refreshTokens, loggedInDevices;
    private final KeyPair rsaKeys;
    private final SecureRandom random = new SecureRandom();

    private AccountEndpoints(JsonObject data) throws Exception {
        this.data = data;
        JsonObject issued = new JsonObject();
        issued.add("accessTokens", accessTokens = new JsonObject());     // token -> {userId, expiresAt (ms)}
        issued.add("refreshTokens", refreshTokens = new JsonObject());   // token -> {userId, expiresAt (ms)}
        issued.add("loggedInDevices", loggedInDevices = new JsonObject()); // gcmId -> userId (legacy login)
        data.add("issued", issued);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        rsaKeys = generator.generateKeyPair();
    }

    static void register(BackendStub stub) {
        AccountEndpoints account;
        try {
            account = new AccountEndpoints(stub.data().getAsJsonObject("accounts"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        stub.on("/dorlero/empty.php", call -> "");
        stub.on("/dorlero/rest/time/now.php", call -> {
            JsonObject out = new JsonObject();
            out.addProperty("timestamp", System.currentTimeMillis() / 1000);
            return out;
        });
        stub.on("/mer/oauth/token", account::token);
        stub.on("/mer/oauth/autoLogin", account::autoLogin);
        stub.on("/mer/oauth/refresh", account::refresh);
        stub.on("/dorlero/rest/login/getRsaPublicKey.php", account::rsaPublicKey);
        stub.on("/dorlero/rest/login/requestLogin.php", account::requestLogin);
        stub.on("/dorlero/rest/login/getLoginStatus.php", account::loginStatus);
        stub.on("/mer/api/ipinfo/simple", account::ipInfo);
        stub.on("/mer/api/cloud-flare/r2/*", account::presignedUrl);
        stub.on("/r2/*", account::r2Object);
    }

    // ---- OAuth ----

    /** Password grant: checks the user's password and issues a token pair. */
    private Object token(BackendStub.Call call) {
        if (!"password".equals(call.param("grant_type"))) return error(call, 400, "unsupported_grant_type");
        JsonObject user = user(call.param("username"));
        if (user == null || !user.get("password").getAsString().equals(call.param("password")))
            return error(call, 401, "invalid_grant");
        return issueTokens(user.get("userId").getAsString());
    }

    /** The user of a valid access token, with userId and name AES-encrypted as the app expects. */
    private Object autoLogin(BackendStub.Call call) throws Exception {
        String auth = call.headers.get("authorization");
        String userId = auth == null || !auth.startsWith("Bearer ") ? null : validUser(accessTokens, auth.substring(7));
        if (userId == null) return error(call, 401, "Unauthenticated.");
        JsonObject user = user(userId).deepCopy();
        user.remove("password");
        AESCryptor cryptor = new AESCryptor();
        user.addProperty("userId", cryptor.encrypt(user.get("userId").getAsString()));
        user.addProperty("name", cryptor.encrypt(user.get("name").getAsString()));
        JsonObject out = new JsonObject();
        out.add("user", user);
        return out;
    }

    /** A valid refresh token is spent and replaced by a new token pair. */
    private Object refresh(BackendStub.Call call) {
        String refreshToken = call.param("refresh_token");
        String userId = refreshToken == null ? null : validUser(refreshTokens, refreshToken);
        if (userId == null) return error(call, 401, "invalid_request");
        refreshTokens.remove(refreshToken);
        return issueTokens(userId);
    }

    private JsonObject issueTokens(String userId) {
        long now = System.currentTimeMillis();
        int accessLifetime = data.get("accessTokenLifetimeSeconds").getAsInt();
        String access = newToken(), refresh = newToken();
        accessTokens.add(access, grant(userId, now + accessLifetime * 1000L));
        refreshTokens.add(refresh, grant(userId, now + data.get("refreshTokenLifetimeSeconds").getAsLong() * 1000L));
        JsonObject out = new JsonObject();
        out.addProperty("token_type", "Bearer");
        out.addProperty("expires_in", accessLifetime);
        out.addProperty("access_token", access);
        out.addProperty("refresh_token", refresh);
        return out;
    }

    private static JsonObject grant(String userId, long expiresAt) {
        JsonObject grant = new JsonObject();
        grant.addProperty("userId", userId);
        grant.addProperty("expiresAt", expiresAt);
        return grant;
    }

    private String newToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private static String validUser(JsonObject tokens, String token) {
        JsonElement grant = tokens.get(token);
        if (grant == null || grant.getAsJsonObject().get("expiresAt").getAsLong() < System.currentTimeMillis()) return null;
        return grant.getAsJsonObject().get("userId").getAsString();
    }

    // ---- legacy login: RSA-encrypted user id of a registered device ----

    /** The server's RSA public key, and the device number of a registered gcmId. */
    private Object rsaPublicKey(BackendStub.Call call) {
        JsonObject out = new JsonObject();
        out.addProperty("publicKey", Base64.getEncoder().encodeToString(rsaKeys.getPublic().getEncoded()));
        JsonObject device = device("gcmId", call.param("gcmId"));
        if (device != null) out.addProperty("gcmIdNo", device.get("no").getAsString());
        return out;
    }

    /** Logs a device in when the decrypted user id is the user that device is registered to. */
    private Object requestLogin(BackendStub.Call call) throws Exception {
        String id = call.param("id") == null ? null : rsaDecrypt(call.param("id"));
        String gcmIdNo = call.param("gcmIdNo") == null ? null : rsaDecrypt(call.param("gcmIdNo"));
        JsonObject device = device("no", gcmIdNo);
        JsonObject out = new JsonObject();
        if (id == null || user(id) == null || device == null || !id.equals(device.get("userId").getAsString())) {
            call.status = 401;
            out.addProperty("result", "FAIL");
            return out;
        }
        loggedInDevices.addProperty(device.get("gcmId").getAsString(), id);
        out.addProperty("result", "OK");
        return out;
    }

    /** Logged in: a valid access token in the web's auth cookie, or a device logged in by the legacy login. */
    private Object loginStatus(BackendStub.Call call) {
        String userId = null;
        String token = cookie(call, "auth._token.laravelPassport");
        if (token != null && token.startsWith("Bearer ")) userId = validUser(accessTokens, token.substring(7));
        if (userId == null && call.param("gcmId") != null && loggedInDevices.has(call.param("gcmId")))
            userId = loggedInDevices.get(call.param("gcmId")).getAsString();
        JsonObject out = new JsonObject();
        JsonObject user = userId == null ? null : user(userId);
        if (user == null) {
            out.addProperty("status", "NOT_LOGGED_IN");
            return out;
        }
        out.addProperty("status", "OK");
        out.addProperty("userId", userId);
        out.addProperty("userName", user.get("name").getAsString());
        out.addProperty("userFlag", user.get("userFlag").getAsInt());
        return out;
    }

    private String rsaDecrypt(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, rsaKeys.getPrivate());
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    // ---- utilities ----

    /** The stand-in listens on the loopback address only, so that is every caller's address. */
    private Object ipInfo(BackendStub.Call call) {
        String ip = InetAddress.getLoopbackAddress().getHostAddress();
        JsonElement country = data.getAsJsonObject("ipCountries").get(ip);
        JsonObject out = new JsonObject();
        out.addProperty("ip", ip);
        out.addProperty("country", country == null ? "" : country.getAsString());
        return out;
    }

    /** /mer/api/cloud-flare/r2/{bucket}/presigned-url?key=K: a URL of /r2/{bucket}/{key}, signed and expiring. */
    private Object presignedUrl(BackendStub.Call call) throws Exception {
        String[] parts = call.path.substring("/mer/api/cloud-flare/r2/".length()).split("/");
        String key = call.param("key");
        if (parts.length != 2 || !"presigned-url".equals(parts[1]) || key == null || key.isEmpty())
            return error(call, 400, "bucket and key required");
        JsonObject r2 = data.getAsJsonObject("r2");
        long expires = System.currentTimeMillis() / 1000 + r2.get("expirySeconds").getAsLong();
        String object = parts[0] + "/" + key;
        call.contentType = "text/plain; charset=utf-8";
        // This stub hands back a URL to itself, signed with a plain HMAC-SHA256 over object and
        // expiry in expires and signature parameters, unlike an R2 presigned URL, which carries an
        // AWS Signature Version 4 in X-Amz- query parameters.
        return "http://" + call.headers.get("host") + "/r2/" + parts[0] + "/" + URLEncoder.encode(key, StandardCharsets.UTF_8).replace("%2F", "/")
                + "?expires=" + expires + "&signature=" + sign(object + "\n" + expires);
    }

    /** Serves an object of data "r2"."objects" to a presigned URL whose signature holds and has not expired. */
    private Object r2Object(BackendStub.Call call) throws Exception {
        String object = URLDecoder.decode(call.path.substring("/r2/".length()), StandardCharsets.UTF_8);
        String expires = call.param("expires"), signature = call.param("signature");
        // Errors here are JSON with a message field, whereas R2, like S3, answers a bad signature,
        // an expired URL or a missing object with an XML error document.
        if (expires == null || signature == null
                || !MessageDigest.isEqual(sign(object + "\n" + expires).getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8)))
            return error(call, 403, "SignatureDoesNotMatch");
        if (Long.parseLong(expires) < System.currentTimeMillis() / 1000) return error(call, 403, "Request has expired");
        JsonElement content = data.getAsJsonObject("r2").getAsJsonObject("objects").get(object);
        if (content == null) return error(call, 404, "NoSuchKey");
        call.contentType = "application/octet-stream";
        return content.getAsString().getBytes(StandardCharsets.UTF_8);
    }

    private String sign(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(data.getAsJsonObject("r2").get("secret").getAsString().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    // ---- data ----

    private JsonObject user(String userId) {
        if (userId == null) return null;
        for (JsonElement e : data.getAsJsonArray("users"))
            if (userId.equals(e.getAsJsonObject().get("userId").getAsString())) return e.getAsJsonObject();
        return null;
    }

    private JsonObject device(String field, String value) {
        if (value == null || value.isEmpty()) return null;
        for (JsonElement e : data.getAsJsonArray("devices"))
            if (value.equals(e.getAsJsonObject().get(field).getAsString())) return e.getAsJsonObject();
        return null;
    }

    private static String cookie(BackendStub.Call call, String name) {
        String header = call.headers.get("cookie");
        if (header == null) return null;
        for (String pair : header.split(";")) {
            String[] kv = pair.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        }
        return null;
    }

    private static JsonObject error(BackendStub.Call call, int status, String message) {
        call.status = status;
        JsonObject out = new JsonObject();
        out.addProperty("message", message);
        return out;
    }
}
