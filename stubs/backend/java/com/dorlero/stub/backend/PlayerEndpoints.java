/*
 * The lecture player's part of the backend stand-in: the playback authority check, the R2
 * presigned-URL conversion (the file keeps its path; DownloadEndpoints serves it and checks the
 * signature), the current movie server, the study progress and error reports, and the
 * capturable-app help page. Its data is the "player" block of data.json; payments and the device
 * rule are BackendStub's.
 */
package com.dorlero.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class PlayerEndpoints {
    static final String PRESIGN = "/mer/api/player/r2-presigned-url";
    static final String AUTHORITY = "/mer/api/player/authority";
    static final String STUDY_REPORT = "/mer/api/player/study-report";
    static final String ERROR_REPORT = "/mer/api/player/error-report";
    static final String CURRENT_MOVIE_SERVER = "/mer/api/player/current-movie-server";
    static final String CAPTURABLE_APP_HELP = "/mer/player/help/capturable-app";

    private PlayerEndpoints() {}

    public static void register(BackendStub stub) {
        JsonObject player = stub.data().getAsJsonObject("player");
        stub.on(PRESIGN, call -> presign(player, call));
        stub.on(AUTHORITY, call -> authority(stub, player, call));
        stub.on(STUDY_REPORT, call -> studyReport(player, call));
        stub.on(ERROR_REPORT, call -> errorReport(player, call));
        stub.on(CURRENT_MOVIE_SERVER, call -> currentMovieServer(player, call));
        stub.on(CAPTURABLE_APP_HELP, call -> capturableAppHelp(player, call));
    }

    /** Turns the URL of a lecture file into a time-limited URL of the same file (same path) on this server. */
    private static Object presign(JsonObject player, BackendStub.Call call) throws Exception {
        call.contentType = "text/plain; charset=utf-8";
        String url = call.param("url");
        if (url == null || url.isEmpty()) {
            call.status = 400;
            return "url is required";
        }
        String path = pathOf(url);
        long expires = System.currentTimeMillis() / 1000 + player.get("presignTtlSeconds").getAsLong();
        String query = "X-Amz-Expires=" + expires + "&X-Amz-Signature=" + sign(player, path, expires);
        return new URI("http", call.headers.get("host"), path, query, null).toASCIIString();
    }

    /** Whether a presigned URL's expiry and signature were issued here for this path and have not run out. */
    static boolean presigned(JsonObject player, String path, String expires, String signature) throws Exception {
        if (expires == null || signature == null || !expires.matches("\\d+")) return false;
        return Long.parseLong(expires) >= System.currentTimeMillis() / 1000
                && MessageDigest.isEqual(sign(player, path, Long.parseLong(expires)).getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * resultCode "101" allows playback. Otherwise resultCode "102" with retCode and errorMsg:
     * 100000 not logged in, 92 device not accepted, 93 no running payment for the course, 95 a streaming address this server did not issue, 96 a malformed request.
     */
    private static Object authority(BackendStub stub, JsonObject player, BackendStub.Call call) throws Exception {
        String userId = call.param("userId"), deviceId = call.param("deviceId"), type = call.param("type");
        String courseId = call.param("courseId"), lectureId = call.param("lectureId"), movieUrl = call.param("movieUrl");
        if (userId == null || userId.isEmpty()) return refuse(100000, "로그인이 필요한 서비스입니다. 로그인 후 이용해주세요.");
        if (deviceId == null || deviceId.isEmpty() || courseId == null || lectureId == null
                || !("ddp".equals(type) || "dsp".equals(type))) {
            return refuse(96, "재생 요청이 올바르지 않습니다.");
        }
        if (!stub.deviceAccepted(deviceId)) {
            return refuse(92, "등록되지 않은 기기입니다. 기기 초기화 후 이용해주세요.");
        }
        if ("dsp".equals(type) && !issuedHere(player, movieUrl)) {
            return refuse(95, "재생할 수 없는 주소입니다.");
        }
        if (!courseId.startsWith(player.get("freeCoursePrefix").getAsString()) && stub.activePayment(userId, courseId) == null) {
            return refuse(93, "결제 정보가 없거나 이용 기간이 만료되었습니다. 강의를 결제한 후 이용해주세요.");
        }
        JsonObject ok = new JsonObject();
        ok.addProperty("resultCode", "101");
        return ok;
    }

    private static JsonObject refuse(int retCode, String errorMsg) {
        JsonObject result = new JsonObject();
        result.addProperty("resultCode", "102");
        result.addProperty("retCode", String.valueOf(retCode));
        result.addProperty("errorMsg", errorMsg);
        return result;
    }

    private static boolean issuedHere(JsonObject player, String movieUrl) throws Exception {
        if (movieUrl == null) return false;
        URI uri;
        try {
            uri = new URI(movieUrl);
        } catch (URISyntaxException e) {
            return false;
        }
        if (uri.getPath() == null) return false;
        Map<String, String> query = new java.util.LinkedHashMap<>();
        BackendStub.parseForm(uri.getRawQuery(), query);
        return presigned(player, uri.getPath(), query.get("X-Amz-Expires"), query.get("X-Amz-Signature"));
    }

    /** "start", "update" and "finish" of one study session, recorded under player.studyReports. */
    private static Object studyReport(JsonObject player, BackendStub.Call call) {
        String action = call.param("action"), type = call.param("type");
        if (call.param("studyId") == null || call.param("lectureId") == null
                || !("start".equals(action) || "update".equals(action) || "finish".equals(action))
                || !("ddp".equals(type) || "dsp".equals(type))) {
            call.status = 400;
            return refuse(96, "보고 내용이 올바르지 않습니다.");
        }
        player.getAsJsonArray("studyReports").add(record(call));
        JsonObject ok = new JsonObject();
        ok.addProperty("resultCode", "101");
        return ok;
    }

    /** Playback and download errors, recorded under player.errorReports. */
    private static Object errorReport(JsonObject player, BackendStub.Call call) {
        if (call.param("errorType") == null) {
            call.status = 400;
            return refuse(96, "보고 내용이 올바르지 않습니다.");
        }
        player.getAsJsonArray("errorReports").add(record(call));
        JsonObject ok = new JsonObject();
        ok.addProperty("resultCode", "101");
        return ok;
    }

    private static JsonObject record(BackendStub.Call call) {
        JsonObject report = new JsonObject();
        report.addProperty("receivedAt", System.currentTimeMillis());
        for (Map.Entry<String, String> p : call.params.entrySet()) report.addProperty(p.getKey(), p.getValue());
        return report;
    }

    /** The host name of the stream server in service, as plain text. */
    private static Object currentMovieServer(JsonObject player, BackendStub.Call call) {
        call.contentType = "text/plain; charset=utf-8";
        if (call.param("userId") == null || call.param("path") == null) {
            call.status = 400;
            return "userId and path are required";
        }
        return player.get("currentMovieServer").getAsString();
    }

    private static Object capturableAppHelp(JsonObject player, BackendStub.Call call) {
        call.contentType = "text/html; charset=utf-8";
        String title = player.get("capturableAppHelpTitle").getAsString();
        return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>"
                + "<p>화면을 녹화하거나 캡쳐할 수 있는 앱이 실행 중이면 강의를 재생할 수 없습니다. 해당 앱을 종료한 후 다시 재생해주세요.</p></body></html>";
    }

    /** The decoded path of a URL (or of a bare path). */
    static String pathOf(String url) {
        try {
            String path = new URI(url).getPath();
            if (path != null) return path;
        } catch (URISyntaxException ignored) {
            // a URL with characters URI does not take: cut the path out by hand
        }
        String rest = url.contains("://") ? url.substring(url.indexOf("://") + 3) : url;
        int slash = rest.indexOf('/');
        rest = slash < 0 ? "/" : rest.substring(slash);
        int end = rest.indexOf('?');
        if (end < 0) end = rest.indexOf('#');
        return end < 0 ? rest : rest.substring(0, end);
    }

    static String sign(JsonObject player, String path, long expires) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(player.get("presignSecret").getAsString().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] digest = mac.doFinal((path + "\n" + expires).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
