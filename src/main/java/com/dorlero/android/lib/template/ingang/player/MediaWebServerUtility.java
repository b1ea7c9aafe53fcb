package com.dorlero.android.lib.template.ingang.player;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.dorlero.android.lib.template.TemplateUtilityFunctions;
import com.dorlero.android.lib.template.domain.entity.Payment;
import com.dorlero.android.lib.template.ingang.R;
import com.dorlero.android.lib.template.ingang.domain.entity.Lecture;
import com.dorlero.android.lib.template.utils.AccountManager;
import com.dorlero.libdoyacutils.DYLegacyLog;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Talks to the media web server: the playback authority check before each prepare, the study
 * progress reports and the error reports. Every request is a form POST that carries the user, the
 * device and the study id of the playback.
 */
public class MediaWebServerUtility {
    private static final String TAG = "MediaWebServerUtility";

    private final Context mContext;
    private final String mStudyId;
    private final OkHttpClient mClient;

    public MediaWebServerUtility(Context context, String studyId) {
        mContext = context;
        mStudyId = studyId;

        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        mClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .build();
    }

    /**
     * The server answers JSON: resultCode "101" allows playback, otherwise errorMsg and retCode say
     * why not (retCode 92: this device is not accepted for the user).
     *
     * @param type "ddp" for a downloaded file, "dsp" for streaming
     */
    public void checkAuthority(Playable playable, String type, Map<String, String> params, Callback callback) {
        Map<String, String> data = makeBaseData();
        data.put("type", type);
        data.put("courseId", playable.getCourseId());
        data.put("lectureId", playable.getLectureId());
        data.put("payId", payIdOf(playable));
        data.putAll(params);

        post(R.string.url__player_check_authority, data, callback);
    }

    /**
     * @param action "start", "update" or "finish"
     * @param reportType "ddp" for a downloaded file, "dsp" for streaming
     * @param params the played times, in seconds
     */
    public void sendReportToServer(Lecture lecture, String action, String reportType, Map<String, String> params) {
        Map<String, String> data = makeBaseData();
        data.put("action", action);
        data.put("type", reportType);
        data.put("courseId", lecture.getCourseId());
        data.put("lectureId", lecture.getLectureId());
        data.put("payId", payIdOf(lecture));
        data.putAll(params);

        post(R.string.url__player_study_report, data, null);
    }

    /**
     * The lecture is null when the error is not tied to one, as for a failed download URL.
     */
    public void sendErrorToServer(Lecture lecture, String url, Throwable e, Bundle extras) {
        Map<String, String> data = makeBaseData();
        if (lecture != null) {
            data.put("courseId", lecture.getCourseId());
            data.put("lectureId", lecture.getLectureId());
            data.put("payId", payIdOf(lecture));
        }
        data.put("url", url);
        data.put("errorType", e.getClass().getName());
        data.put("errorMessage", e.getMessage());
        data.put("stackTrace", Log.getStackTraceString(e));
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                data.put(key, value == null ? null : String.valueOf(value));
            }
        }

        post(R.string.url__player_error_report, data, null);
    }

    private Map<String, String> makeBaseData() {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("osType", "Android");
        data.put("userId", new AccountManager(mContext).userId());
        data.put("deviceId", TemplateUtilityFunctions.getDeviceUUID(mContext));
        data.put("studyId", mStudyId);
        return data;
    }

    private static String payIdOf(Playable playable) {
        Payment payment = playable.getPayment();
        return String.valueOf(payment == null ? 0L : payment.getNo());
    }

    /**
     * Null values are left out of the form. Without a callback, the response is only logged and
     * failures are ignored.
     */
    private void post(int urlResId, Map<String, String> data, Callback callback) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (entry.getValue() != null) {
                body.add(entry.getKey(), entry.getValue());
            }
        }

        Request request = new Request.Builder()
                .url(mContext.getString(R.string.domain) + mContext.getString(urlResId))
                .post(body.build())
                .build();

        if (callback == null) {
            callback = new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    DYLegacyLog.e(TAG, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String body = response.body().string();
                    DYLegacyLog.e(TAG, body);
                    response.close();
                }
            };
        }
        mClient.newCall(request).enqueue(callback);
    }
}
