/*
 * Stand-in for the app's backend: the web site and REST server behind R.string.domain, which
 * can't be had here. A small HTTP server on this machine (started in-process by the tests and by
 * the start command) that answers each endpoint the app calls from stubs/backend/data.json, with
 * the rules the app expects from its server. It grants nothing by itself: no payment, licence or
 * privilege is in its data; a test may add one through data() to try a paid path.
 */
package com.dorlero.stub.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BackendStub {
    /** One request as the server saw it: path, query and form fields, uploaded files, headers. */
    public static final class Call {
        public final String method, path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public final Map<String, String> headers = new LinkedHashMap<>();
        public int status = 200;
        public String contentType = "application/json; charset=utf-8";

        Call(String method, String path) { this.method = method; this.path = path; }

        public String param(String name) { return params.get(name); }
    }

    /** What one endpoint does: returns a String, a JsonElement, a byte[] or any object Gson writes. */
    public interface Endpoint { Object handle(Call call) throws Exception; }

    public static final File DIR = new File("stubs/backend");
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final Map<String, Endpoint> endpoints = new LinkedHashMap<>();
    private final JsonObject data;
    public final List<Call> calls = Collections.synchronizedList(new ArrayList<>());

    private BackendStub(int port) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(new File(DIR, "data.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(null);
        AccountEndpoints.register(this);
        CourseEndpoints.register(this);
        PlayerEndpoints.register(this);
        DownloadEndpoints.register(this);
        SettingsEndpoints.register(this);
        PortalEndpoints.register(this);
    }

    /** Starts the stand-in on the port of R.string.domain (http://localhost:PORT). */
    public static BackendStub start(String domain) throws IOException {
        BackendStub stub = new BackendStub(java.net.URI.create(domain).getPort());
        stub.server.start();
        return stub;
    }

    public void stop() { server.stop(0); }

    /** The stand-in's data: what it serves, and what it recorded. */
    public JsonObject data() { return data; }

    public void on(String path, Endpoint endpoint) { endpoints.put(path, endpoint); }

    /** The server's device rule (data.json "rules"): a device in "refusedDeviceIds" is not accepted. */
    public boolean deviceAccepted(String deviceId) {
        for (JsonElement refused : data.getAsJsonArray("refusedDeviceIds"))
            if (refused.getAsString().equals(deviceId)) return false;
        return true;
    }

    /**
     * The user's paid, running payment for the course that runs longest, or null: "payments" is the
     * server's record of what users bought (CoursePayment fields: money_yn "y", s_day/e_day in seconds).
     */
    public JsonObject activePayment(String userId, String typedPk) {
        JsonObject best = null;
        synchronized (data) {
            for (JsonElement element : data.getAsJsonArray("payments")) {
                JsonObject payment = element.getAsJsonObject();
                if (!String.valueOf(userId).equals(payment.get("userid").getAsString()) || !String.valueOf(typedPk).equals(payment.get("typedPk").getAsString())) continue;
                if (!isActive(payment)) continue;
                if (best == null || payment.get("e_day").getAsLong() > best.get("e_day").getAsLong()) best = payment;
            }
        }
        return best;
    }

    public static boolean isActive(JsonObject payment) {
        long now = System.currentTimeMillis() / 1000;
        return "y".equals(payment.get("money_yn").getAsString()) && payment.get("e_day").getAsLong() > now
                && !(payment.has("s_day") && payment.get("s_day").getAsLong() > now);
    }

    /** The calls made to one path, oldest first. */
    public List<Call> callsTo(String path) {
        List<Call> found = new ArrayList<>();
        synchronized (calls) { for (Call c : calls) if (c.path.equals(path)) found.add(c); }
        return found;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Call call = new Call(exchange.getRequestMethod(), exchange.getRequestURI().getPath());
        exchange.getRequestHeaders().forEach((k, v) -> call.headers.put(k.toLowerCase(), v.get(0)));
        parseForm(exchange.getRequestURI().getRawQuery(), call.params);
        byte[] body = readAll(exchange.getRequestBody());
        String type = call.headers.getOrDefault("content-type", "");
        if (type.startsWith("application/x-www-form-urlencoded")) parseForm(new String(body, StandardCharsets.UTF_8), call.params);
        else if (type.startsWith("multipart/form-data")) parseMultipart(body, type, call);
        calls.add(call);

        byte[] out;
        try {
            Endpoint endpoint = endpoints.get(call.path);
            if (endpoint == null) endpoint = prefixEndpoint(call.path);
            Object result = endpoint == null ? page(call) : endpoint.handle(call);
            out = result instanceof byte[] ? (byte[]) result
                    : (result instanceof String ? (String) result : GSON.toJson(result)).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            call.status = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", call.contentType);
        exchange.sendResponseHeaders(call.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) { os.write(out); }
    }

    /** An endpoint registered as "/path/*" answers every path below it. */
    private Endpoint prefixEndpoint(String path) {
        for (Map.Entry<String, Endpoint> e : endpoints.entrySet())
            if (e.getKey().endsWith("/*") && path.startsWith(e.getKey().substring(0, e.getKey().length() - 1))) return e.getValue();
        return null;
    }

    /** Any other path is one of the site's pages: data.json "pages" has its title, else 404. */
    private Object page(Call call) {
        JsonObject pages = data.getAsJsonObject("pages");
        JsonElement title = pages == null ? null : pages.get(call.path);
        call.contentType = "text/html; charset=utf-8";
        if (title == null) { call.status = 404; return "<html><body>Not found: " + call.path + "</body></html>"; }
        return "<html><head><title>" + title.getAsString() + "</title></head><body><h1>" + title.getAsString() + "</h1></body></html>";
    }

    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String type, Call call) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            String content = part.substring(headerEnd + 4, part.length() - 2);
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) call.files.put(name.group(1), bytes);
            else call.params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
