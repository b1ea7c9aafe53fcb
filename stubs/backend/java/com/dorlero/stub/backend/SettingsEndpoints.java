/*
 * Settings and logs part of the backend stand-in (see BackendStub): url__fcm_sync_setting keeps the
 * settings each device posts, url__log_file_receiver stores the log and database files the app
 * uploads. Both write into data.json's "settings" key; the files go under target/backend/log-files.
 */
package com.dorlero.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

final class SettingsEndpoints {
    static final String SYNC_SETTING = "/fcm/sync_setting.php";
    static final String LOG_FILE_RECEIVER = "/dorlero/rest/log/receive.php";
    static final File LOG_FILE_DIR = new File("target/backend/log-files");

    private SettingsEndpoints() {}

    static void register(BackendStub stub) {
        JsonObject settings = stub.data().getAsJsonObject("settings");

        // One record per device, keyed by its push id: each post overwrites the fields it carries
        // (allowReceive from the push toggles, userId/streamingQuality/playerApp from the rest).
        stub.on(SYNC_SETTING, call -> {
            String gcmId = call.param("gcmId");
            if (!"POST".equals(call.method) || gcmId == null) return fail(call, "gcmId is required");
            synchronized (settings) {
                JsonObject devices = settings.getAsJsonObject("devices");
                JsonObject device = devices.has(gcmId) ? devices.getAsJsonObject(gcmId) : new JsonObject();
                for (Map.Entry<String, String> param : call.params.entrySet()) device.addProperty(param.getKey(), param.getValue());
                device.addProperty("updatedAt", System.currentTimeMillis());
                devices.add(gcmId, device);
                JsonObject result = new JsonObject();
                result.addProperty("result", "success");
                result.add("settings", device);
                return result;
            }
        });

        // Each uploaded file is written under the id it was sent for (user id or device UUID), and
        // listed in "logFiles" with the device fields that came with it.
        stub.on(LOG_FILE_RECEIVER, call -> {
            String userId = call.param("userId");
            if (!"POST".equals(call.method) || userId == null || userId.isEmpty()) return fail(call, "userId is required");
            if (call.files.isEmpty()) return fail(call, "no file");
            synchronized (settings) {
                JsonArray logFiles = settings.getAsJsonArray("logFiles");
                File dir = new File(LOG_FILE_DIR, userId.replaceAll("[^A-Za-z0-9._-]", "_"));
                dir.mkdirs();
                for (Map.Entry<String, byte[]> upload : call.files.entrySet()) {
                    File file = new File(dir, String.format("%03d-%s", logFiles.size(), upload.getKey()));
                    Files.write(file.toPath(), upload.getValue());
                    JsonObject entry = new JsonObject();
                    entry.addProperty("field", upload.getKey());
                    entry.addProperty("path", file.getPath());
                    entry.addProperty("size", upload.getValue().length);
                    for (Map.Entry<String, String> param : call.params.entrySet()) entry.addProperty(param.getKey(), param.getValue());
                    logFiles.add(entry);
                }
            }
            JsonObject result = new JsonObject();
            result.addProperty("result", "success");
            return result;
        });
    }

    private static JsonObject fail(BackendStub.Call call, String message) {
        call.status = 400;
        JsonObject result = new JsonObject();
        result.addProperty("result", "fail");
        result.addProperty("message", message);
        return result;
    }
}
