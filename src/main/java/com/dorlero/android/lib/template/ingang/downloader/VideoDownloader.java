/*
 * Downloads an encrypted lecture video and reports each stage of the download to a reporting
 * endpoint. with() fixes the metadata, the reporter URL and a per-download check id, and all three
 * go into every report. The download begins only after the server approves a start report.
 * Progress (about every 5 MiB), completion, cancellation and failure are then reported without
 * waiting for an answer. Before the first body bytes, the video metadata is written as a header
 * into the empty destination file.
 */
package com.dorlero.android.lib.template.ingang.downloader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.dorlero.android.lib.doyacmediaplayer.DorleroVideoMetadata;
import com.dorlero.android.lib.doyacmediaplayer.VideoCrypto;
import com.dorlero.android.lib.template.TemplateUtilityFunctions;
import com.dorlero.android.lib.template.downloader.FileDownloader;
import com.dorlero.android.lib.template.downloader.InvalidURLException;
import com.dorlero.android.lib.template.downloader.NoDownloadAuthException;
import com.dorlero.android.lib.template.ingang.R;
import com.dorlero.android.lib.template.ingang.domain.DatabaseManagerIngang;
import com.dorlero.android.lib.template.ingang.domain.entity.CoursePayment;
import com.dorlero.android.lib.template.ingang.domain.service.CoursePaymentService;
import com.dorlero.android.lib.template.ingang.player.MediaWebServerUtility;
import com.dorlero.android.lib.template.settings.AppSettings;
import com.dorlero.libdoyacutils.DYLegacyLog;
import com.dorlero.libdoyacutils.security.AESCryptor;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class VideoDownloader extends FileDownloader {
    private static final String TAG = "VideoDownloader";

    /**
     * Byte count at the last progress report; it is raised only when a report is sent.
     */
    private long mBytesRead = 0;
    private String mReporterUrl;
    private DorleroVideoMetadata mMetadata;
    private AppSettings mAppSettings;
    private String mCheckId;


    public static VideoDownloader with(Context context, DorleroVideoMetadata metadata) {
        VideoDownloader downloader = new VideoDownloader();
        downloader.mContext = context;
        downloader.mMetadata = metadata;
        downloader.mReporterUrl = context.getString(R.string.domain) + context.getString(R.string.url__video_download_reporter);
        downloader.mAppSettings = AppSettings.Companion.getSettings(context);
        // Joins the current time, user id and video id as text, for example 1000 + "u1" + 42 gives
        // "1000u142", and the next step turns that text into a name-based UUID. If the encoding is
        // rejected, the raw joined text stays as the id.
        downloader.mCheckId = String.valueOf(System.currentTimeMillis() + downloader.mAppSettings.getUserId() + metadata.getVideoId());
        try {
            downloader.mCheckId = UUID.nameUUIDFromBytes(downloader.mCheckId.getBytes("utf8")).toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return downloader;
    }

    /**
     * Replaces the metadata after with(); the check id keeps the video id it was built from.
     */
    public VideoDownloader metadata(DorleroVideoMetadata metadata) {
        mMetadata = metadata;
        return this;
    }

    @Override
    protected void onDownloadStart() {
        // The download starts only when the server answers resultCode 101. A missing code (also
        // in a body that is no JSON object), any other code or a failed request goes to
        // mOnFailureListener instead.
        sendReportToServer("start", false, 0, -1, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                DYLegacyLog.e(TAG, e);
                if(mOnFailureListener != null){
                    mOnFailureListener.onFailure(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // This callback runs on an OkHttp background thread, which is why the 202 branch
                // below posts its activity start to the main looper.
                String body = response.body().string();
                DYLegacyLog.e(TAG, "body=" + body);
                JsonObject jsonObject;
                try {
                    jsonObject = new JsonParser().parse(body).getAsJsonObject();
                } catch (RuntimeException e) {
                    jsonObject = new JsonObject();
                }
                JsonElement resultCodeElem = jsonObject.get("resultCode");
                if(resultCodeElem == null){
                    if(mOnFailureListener != null){
                        mOnFailureListener.onFailure(new IllegalStateException("다운로드 권한을 확인할 수 없습니다."));
                    }
                    return;
                }

                String resultCode = resultCodeElem.getAsString();
                if(resultCode.equals("101")) {
                    VideoDownloader.super.onDownloadStart();
                }
                else{
                    JsonElement errorMsgElem = jsonObject.get("errorMsg");
                    String errorMsg = errorMsgElem == null ? "파일 재생 권한 오류" : errorMsgElem.getAsString();
                    RuntimeException e = new IllegalStateException(errorMsg);
                    // Code 202 also opens the device-initialization page. Both 202 and 201 are
                    // raised as NoDownloadAuthException; any other code keeps the
                    // IllegalStateException with the server's message or the default one.
                    if(resultCode.equals("202")) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                String encodedString = URLEncoder.encode(mContext.getString(R.string.url__device_initialization));
                                Intent newIntent = new Intent();
                                // NEW_TASK is needed because the context here need not be an
                                // Activity.
                                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                newIntent.setData(Uri.parse(mContext.getString(R.string.applink_scheme) + "://webview?url=" + encodedString));
                                mContext.startActivity(newIntent);
                            }
                        });

                        e = new NoDownloadAuthException(errorMsg);
                    }
                    else if(resultCode.equals("201")) {
                        e = new NoDownloadAuthException(errorMsg);
                    }
                    if(mOnFailureListener != null){
                        mOnFailureListener.onFailure(e);
                    }
                }

            }
        });
    }

    @Override
    protected void onDownloadProgress(long bytesRead, long contentLength) {
        super.onDownloadProgress(bytesRead, contentLength);
        // Reports only when more than 5 MiB (5,242,880 bytes) have arrived since the last report.
        // Starting from 0, a progress of 6,000,000 sends a report, and the next report waits until
        // progress passes 11,242,880.
        if (bytesRead - (1024 * 1024 * 5) > mBytesRead) {
            mBytesRead = bytesRead;
            sendReportToServer("update", false, bytesRead, contentLength);
        }
    }

    @Override
    protected void onDownloadComplete(long contentLength) {
        super.onDownloadComplete(contentLength);
        // Completion reports finished=true with progress equal to the full length; cancel and
        // failure below send -1 for both sizes.
        sendReportToServer("complete", true, contentLength, contentLength);
    }

    @Override
    protected void onDownloadCancel() {
        super.onDownloadCancel();
        sendReportToServer("cancel", false, -1, -1);
    }

    @Override
    protected void onDownloadFailure(Exception e) {
        super.onDownloadFailure(e);
        // An invalid URL is also sent, with the offending URL, to the media error endpoint before
        // the failure report.
        if(e instanceof InvalidURLException){
            String url = ((InvalidURLException)e).getUrl();
            MediaWebServerUtility utility = new MediaWebServerUtility(mContext, "");
            utility.sendErrorToServer(null, url, e, null);
        }
        sendReportToServer("failure", false, -1, -1);
    }

    @Override
    protected void writeToFile(Response response, boolean append) throws IOException {
        // Only an empty destination gets the metadata header, tied to this device's UUID, so a
        // resumed download does not write it twice. The body is then always appended after it,
        // whatever append was passed in.
        if (mDestination.length() == 0) {
            VideoCrypto.writeMetadata(mDestination, mMetadata, TemplateUtilityFunctions.getDeviceUUID(mContext));
        }
        super.writeToFile(response, true);
    }

    private void sendReportToServer(String action, boolean finished, long progress, long contentLength) {
        sendReportToServer(action, finished, progress, contentLength, null);
    }

    /**
     * Builds the report as a parameter map, encrypts its JSON with AESCryptor and posts it as the
     * single form field data to the reporter URL. The post is sent asynchronously through a new
     * OkHttp client. Without a callback, the answer is only logged and a network failure is
     * ignored.
     */
    private void sendReportToServer(String action, boolean finished, long progress, long contentLength, Callback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("osType", "Android");
        // Pay id, lecture id and course id come from the metadata. A stored payment with that pay
        // id overrides typedPk and courseId with its own typedPk.
        params.put("payId", String.valueOf(mMetadata.getPayId()));
        params.put("typedPk", mMetadata.getTypedPk());
        params.put("lectureId", String.valueOf(mMetadata.getVideoId()));
        params.put("courseId", mMetadata.getTypedPk());
        params.put("action", action);
        params.put("finished", String.valueOf(finished));
        params.put("progress", String.valueOf(progress));
        params.put("contentLength", String.valueOf(contentLength));
        params.put("userId", mAppSettings.getUserId());
        params.put("deviceId", TemplateUtilityFunctions.getDeviceUUID(mContext));
        params.put("playerInfo", "dd");
        params.put("checkId", mCheckId);

        // A new database manager is opened just for this lookup and closed right after it.
        DatabaseManagerIngang databaseManager = new DatabaseManagerIngang(mContext);
        CoursePayment cp = new CoursePaymentService(databaseManager).get(mMetadata.getPayId());
        if(cp != null){
            params.put("typedPk", cp.getTypedPk());
            params.put("courseId", cp.getTypedPk());
        }
        databaseManager.close();

        try {
            AESCryptor cryptor = new AESCryptor();
            String data = cryptor.encrypt(new Gson().toJson(params));

            HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(httpLoggingInterceptor)
                    .build();

            FormBody requestBody = new FormBody.Builder()
                    .add("data", data)
                    .build();

            Request request = new Request.Builder()
                    .url(mReporterUrl)
                    .post(requestBody)
                    .build();

            if(callback == null){
                callback = new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String body = response.body().string();
                        DYLegacyLog.e(TAG, body);
                    }
                };
            }
            client.newCall(request).enqueue(callback);
        } catch (AESCryptor.AESCryptorException e) {
            DYLegacyLog.e(TAG, e);
        }
    }
}
