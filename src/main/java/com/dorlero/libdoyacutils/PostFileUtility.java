/*
 * Uploads one file plus form fields as a multipart form through one OkHttpClient held by a lazily
 * created singleton. The shorter post sends the file under its own name. Both enqueue the call, so
 * they return before the upload ends.
 */
package com.dorlero.libdoyacutils;

import java.io.File;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 파일 하나와 폼 값들을 multipart/form-data 로 업로드한다.
 */
public class PostFileUtility {

    private static PostFileUtility sInstance;

    private final OkHttpClient mClient = new OkHttpClient();

    public static PostFileUtility getInstance() {
        if (sInstance == null) {
            sInstance = new PostFileUtility();
        }
        return sInstance;
    }

    private PostFileUtility() {
    }

    public void post(String url, File file, String fieldName, Map<String, Object> params, Callback callback) {
        post(url, file, fieldName, file.getName(), params, callback);
    }

    public void post(String url, File file, String fieldName, String fileName, Map<String, Object> params, Callback callback) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        // Null values are skipped; other values are sent as String.valueOf text, so Integer 3 is
        // sent as "3".
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                builder.addFormDataPart(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        // The file part comes after the fields and is typed application/octet-stream whatever its
        // content; fileName is the name sent for the upload.
        builder.addFormDataPart(fieldName, fileName,
                RequestBody.create(file, MediaType.parse("application/octet-stream")));

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        mClient.newCall(request).enqueue(callback);
    }
}
