/*
 * Stand-in for the download side of the app's backend (see BackendStub): the lecture files,
 * subtitles and images the download service fetches and the player streams (with Range; a
 * presigned request must carry a valid signature, see PlayerEndpoints), their server MD5, the
 * download sizes per video quality, the file info RemoteFileUtility compares, and the download
 * reporter with its start permission. Data: data.json "downloads". A file found under
 * stubs/backend/media (same path as requested) is served as it is; any other path under a served
 * prefix gets bytes made from its path, so its size, MD5 and ranges always agree.
 */
package com.dorlero.stub.backend;

import com.dorlero.libdoyacutils.security.AESCryptor;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

public final class DownloadEndpoints {
    private static final File MEDIA = new File(BackendStub.DIR, "media");

    /** Lecture columns per VideoQuality ordinal: SD, HD, HD_PLUS, EPS (Lecture.videoPath). */
    private static final String[] QUALITY_COLUMNS = {"movie2", "movie", "movie_hd", "movie_eps"};

    private final BackendStub stub;
    private final JsonObject downloads;
    private final Map<String, byte[]> generated = new ConcurrentHashMap<>();

    private DownloadEndpoints(BackendStub stub) {
        this.stub = stub;
        this.downloads = stub.data().getAsJsonObject("downloads");
    }

    static void register(BackendStub stub) {
        DownloadEndpoints endpoints = new DownloadEndpoints(stub);
        for (String prefix : endpoints.prefixes()) stub.on(prefix + "*", endpoints::file);
        stub.on("/mer/api/vod/md5", endpoints::md5);
        stub.on("/mer/api/vod/downloadReport", endpoints::report);
        stub.on("/mer/api/lecture/calculateDownloadSize/*", endpoints::lectureDownloadSize);
        stub.on("/mer/api/course/calculateDownloadSize/*", endpoints::courseDownloadSize);
        stub.on("/dorlero/rest/file/getInfo.php", endpoints::fileInfo);
    }

    // ---------------------------------------------------------------- files

    private List<String> prefixes() {
        List<String> prefixes = new ArrayList<>();
        for (JsonElement e : downloads.getAsJsonArray("filePrefixes")) prefixes.add(e.getAsString());
        return prefixes;
    }

    private boolean served(String path) {
        if (path == null || path.contains("..")) return false;
        for (String prefix : prefixes()) if (path.startsWith(prefix)) return true;
        return false;
    }

    /** A lecture file, subtitle or image; "Range: bytes=N-[M]" answers 206 with that part. */
    private Object file(BackendStub.Call call) throws Exception {
        if (!served(call.path)) { call.status = 404; return "{\"error\":\"not found\"}"; }
        if (call.param("X-Amz-Signature") != null && !PlayerEndpoints.presigned(stub.data().getAsJsonObject("player"),
                call.path, call.param("X-Amz-Expires"), call.param("X-Amz-Signature"))) {
            call.status = 403;
            return "{\"error\":\"signature does not match or has expired\"}";
        }
        byte[] bytes = bytesOf(call.path);
        call.contentType = contentType(call.path);
        String range = call.headers.get("range");
        if (range == null || !range.startsWith("bytes=")) return bytes;

        String[] fromTo = range.substring(6).split("-", -1);
        long from = Long.parseLong(fromTo[0].trim());
        long to = fromTo.length > 1 && !fromTo[1].trim().isEmpty() ? Long.parseLong(fromTo[1].trim()) : bytes.length - 1;
        if (from >= bytes.length) { call.status = 416; return new byte[0]; }
        call.status = 206;
        return Arrays.copyOfRange(bytes, (int) from, (int) Math.min(to, bytes.length - 1) + 1);
    }

    private byte[] bytesOf(String path) throws IOException {
        File media = new File(MEDIA, path);
        if (media.isFile()) return Files.readAllBytes(media.toPath());
        byte[] bytes = generated.get(path);
        if (bytes == null) {
            bytes = generate(path, downloads.get("generatedVideoBytes").getAsInt());
            generated.put(path, bytes);
        }
        return bytes;
    }

    private static byte[] generate(String path, int videoBytes) throws IOException {
        String lower = path.toLowerCase();
        long seed = seedOf(path);
        if (lower.endsWith(".vtt")) {
            String name = path.substring(path.lastIndexOf('/') + 1);
            return ("WEBVTT\n\n00:00:00.000 --> 00:00:04.000\n" + name + "\n\n00:00:04.000 --> 00:00:08.000\n"
                    + Long.toHexString(seed) + "\n").getBytes(StandardCharsets.UTF_8);
        }
        if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".gif")) {
            BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = image.createGraphics();
            g.setColor(new Color((int) (seed & 0xFFFFFF)));
            g.fillRect(0, 0, 160, 90);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        }
        // a lecture video: a WAVE stream (8 kHz, 16-bit mono) a player can play, its samples drawn from the path, quietened
        Random random = new Random(seed);
        java.nio.ByteBuffer out = java.nio.ByteBuffer.allocate(videoBytes).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(videoBytes - 8).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(videoBytes - 44);
        while (out.hasRemaining()) out.put((byte) (random.nextInt(256) >> 4));
        return out.array();
    }

    private static long seedOf(String path) {
        byte[] digest = digest(path.getBytes(StandardCharsets.UTF_8));
        long seed = 0;
        for (int i = 0; i < 8; i++) seed = (seed << 8) | (digest[i] & 0xFF);
        return seed;
    }

    private static String contentType(String path) {
        String lower = path.toLowerCase();
        if (lower.endsWith(".mp4")) return "video/mp4";
        if (lower.endsWith(".vtt")) return "text/vtt; charset=utf-8";
        if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".gif")) return "image/png";
        return "application/octet-stream";
    }

    private static byte[] digest(byte[] bytes) {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) sb.append(String.format("%02x", b & 0xFF));
        return sb.toString();
    }

    // ---------------------------------------------------------------- MD5 and file info

    /** path = AES(path of the file URL); the MD5 (32 lowercase hex digits) of what that path serves, else "null". */
    private Object md5(BackendStub.Call call) throws Exception {
        call.contentType = "text/plain; charset=utf-8";
        String encrypted = call.param("path");
        if (encrypted == null) return "null";
        String path = new AESCryptor().decrypt(encrypted);
        if (!served(path)) return "null";
        return hex(digest(bytesOf(path)));
    }

    /** path = path of a file URL; its length and modification time (ms), as RemoteFileUtility.FileInfo. */
    private Object fileInfo(BackendStub.Call call) throws IOException {
        String path = call.param("path");
        if (!served(path)) { call.status = 404; return "{\"error\":\"not found\"}"; }
        File media = new File(MEDIA, path);
        long modified = media.isFile() ? media.lastModified() : downloads.get("filesModifiedAt").getAsLong();
        JsonObject info = new JsonObject();
        info.addProperty("lastAccessTime", modified);
        info.addProperty("modificationTime", modified);
        info.addProperty("length", bytesOf(path).length);
        return info;
    }

    // ---------------------------------------------------------------- download sizes

    /** /mer/api/lecture/calculateDownloadSize/{no}[?domain=linkDb]: {"_ordinal": bytes} per quality the lecture has. */
    private Object lectureDownloadSize(BackendStub.Call call) throws IOException {
        String no = call.path.substring(call.path.lastIndexOf('/') + 1);
        String linkDb = call.param("domain");
        List<JsonObject> lectures = lectures(o -> no.equals(text(o, "no"))
                && (linkDb == null || linkDb.isEmpty() || text(o, "link_db") == null || linkDb.equals(text(o, "link_db"))));
        if (lectures.isEmpty()) { call.status = 404; return "{\"error\":\"no such lecture\"}"; }
        return sizes(lectures.subList(0, 1));
    }

    /** /mer/api/course/calculateDownloadSize/{typedPk}: the sums over the course's lectures. */
    private Object courseDownloadSize(BackendStub.Call call) throws IOException {
        String typedPk = call.path.substring(call.path.lastIndexOf('/') + 1);
        List<JsonObject> lectures = lectures(o -> typedPk.equals(text(o, "typedPk")));
        if (lectures.isEmpty()) { call.status = 404; return "{\"error\":\"no such course\"}"; }
        return sizes(lectures);
    }

    /** What one quality downloads per lecture: the video, its subtitle and the lecture icon. */
    private JsonObject sizes(List<JsonObject> lectures) throws IOException {
        Map<String, Long> sums = new LinkedHashMap<>();
        for (int ordinal = 0; ordinal < QUALITY_COLUMNS.length; ordinal++) {
            for (JsonObject lecture : lectures) {
                String movie = text(lecture, QUALITY_COLUMNS[ordinal]);
                if (movie == null || movie.isEmpty()) continue;
                String path = pathOf(movie);
                long size = bytesOf(path).length + bytesOf(path.replaceAll("((_?hd)|(_?h)|(_?m)|(_?he))?\\.mp4", ".vtt")).length;
                String icon = text(lecture, "iconUrl");
                if (icon != null && served(pathOf(icon))) size += bytesOf(pathOf(icon)).length;
                sums.merge("_" + ordinal, size, Long::sum);
            }
        }
        JsonObject result = new JsonObject();
        sums.forEach(result::addProperty);
        return result;
    }

    /** A movie column holds a path below the movie server's root (or a whole URL). */
    private static String pathOf(String movie) {
        if (movie.startsWith("http://") || movie.startsWith("https://")) return URI.create(movie).getPath();
        return movie.startsWith("/") ? movie : "/" + movie;
    }

    /** The lectures in the whole data (objects with a "no" and a movie column), one per "no", outside "downloads". */
    private List<JsonObject> lectures(Predicate<JsonObject> filter) {
        Map<String, JsonObject> found = new LinkedHashMap<>();
        collect(stub.data(), o -> o.has("no") && hasMovie(o) && filter.test(o), found, "no");
        return new ArrayList<>(found.values());
    }

    private static boolean hasMovie(JsonObject o) {
        for (String column : QUALITY_COLUMNS) if (text(o, column) != null) return true;
        return false;
    }

    private void collect(JsonElement element, Predicate<JsonObject> filter, Map<String, JsonObject> into, String key) {
        if (element == null || element.isJsonNull() || element == downloads) return;
        if (element.isJsonArray()) {
            for (JsonElement e : element.getAsJsonArray()) collect(e, filter, into, key);
        } else if (element.isJsonObject()) {
            JsonObject o = element.getAsJsonObject();
            if (filter.test(o)) into.putIfAbsent(text(o, key), o);
            for (Map.Entry<String, JsonElement> e : o.entrySet()) collect(e.getValue(), filter, into, key);
        }
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    // ---------------------------------------------------------------- download reports

    /**
     * data = AES(JSON report). Every report is recorded in "reports". A "start" is answered with
     * resultCode 101 (go), 201 (no right to download) or 202 (device refused); the others only
     * with an acknowledgement.
     */
    private Object report(BackendStub.Call call) throws Exception {
        String data = call.param("data");
        if (data == null) { call.status = 400; return "{\"error\":\"data missing\"}"; }
        JsonObject report = JsonParser.parseString(new AESCryptor().decrypt(data)).getAsJsonObject();

        JsonObject recorded = report.deepCopy();
        recorded.addProperty("encrypted", data);
        recorded.addProperty("receivedAt", System.currentTimeMillis());
        synchronized (downloads) { downloads.getAsJsonArray("reports").add(recorded); }

        JsonObject answer = new JsonObject();
        if (!"start".equals(text(report, "action"))) {
            answer.addProperty("result", "recorded");
            return answer;
        }

        String userId = text(report, "userId");
        String deviceId = text(report, "deviceId");
        String typedPk = text(report, "typedPk");
        String payId = text(report, "payId");
        if (userId == null || userId.isEmpty()) return refuse(answer, "201", "로그인이 필요한 서비스입니다.");
        if (!stub.deviceAccepted(deviceId)) return refuse(answer, "202", "등록되지 않은 기기입니다. 기기를 초기화한 후 다시 시도해주세요.");
        // special courses are free; any other course needs a payment of this user for it
        boolean free = typedPk != null && typedPk.startsWith("sc");
        if (!free && !paid(userId, typedPk, payId)) return refuse(answer, "201", "결제 내역이 확인되지 않아 다운로드할 수 없습니다.");
        answer.addProperty("resultCode", "101");
        return answer;
    }

    private static JsonObject refuse(JsonObject answer, String code, String message) {
        answer.addProperty("resultCode", code);
        answer.addProperty("errorMsg", message);
        return answer;
    }

    /** A paid, running payment of this user for this course, the one the report names. */
    private boolean paid(String userId, String typedPk, String payId) {
        JsonObject payment = stub.activePayment(userId, typedPk);
        return payment != null && payment.get("no").getAsString().equals(payId);
    }
}
