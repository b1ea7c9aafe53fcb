/*
 * Runs an app auto-login against the server through a SessionNetworker and reports the outcome as
 * a LoginResult to a CheckLoginStatusCallback. processAutoLogin chains four asynchronous steps:
 * set up the session, post the stored gcmId to fetch an RSA public key, post the RSA-encrypted
 * user id to the login URL, then call checkLoginStatusAsync to learn the result. The login post
 * also carries gcmIdNo when the server sent one. checkLoginStatusAsync can also be called alone to
 * read the current login state. URLs are built from the domain string resource plus a path
 * resource, and the user id and gcmId are read from AppSettings when each request is made.
 */
package com.dorlero.android.lib.template;

import android.content.Context;
import android.util.Log;

import com.dorlero.android.lib.template.settings.AppSettings;
import com.dorlero.libdoyacutils.security.RSACryptor;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.security.PublicKey;

import lombok.Data;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LoginManager {
    private static final String TAG = "LoginManager";

    private Context mContext;
    /**
     * Created from the same context and reused for every request this class sends.
     */
    private SessionNetworker mSessionNetworker;

    public LoginManager(Context context) {
        this.mContext = context;
        this.mSessionNetworker = new SessionNetworker(context);
    }

    @Data
    public static class LoginResult {
        public static final String STATUS_OK = "OK";
        public static final String STATUS_NOT_LOGGED_IN = "NOT_LOGGED_IN";

        /**
         * Defaults to NOT_LOGGED_IN, so a response without a status field, or a result built
         * locally on failure, counts as not logged in.
         */
        private String status = STATUS_NOT_LOGGED_IN;
        private String userId;
        private String userName;
        private Integer userFlag;
        private String moveTo;
        private String error;

        public boolean isLoggedIn() {
            // Only the exact, case-sensitive string OK counts as logged in; any other status,
            // including null, gives false.
            return STATUS_OK.equals(status);
        }
    }

    /**
     * 로그인을 시도한다.
     */
    public void processAutoLogin(final CheckLoginStatusCallback callback) {
        Log.d(TAG, "processAutoLogin() called!");

        // 암호화된 사용자 아이디 전송
        final SessionNetworker.OnResponseListener responseListener = new SessionNetworker.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                // Declared outside the try so the catch can attach the raw body to the crash log,
                // or NULL if reading failed first.
                String responseBody = null;
                try {
                    responseBody = response.body().string();
                    JsonObject json = new JsonParser().parse(responseBody).getAsJsonObject();

                    // A missing publicKey makes get return null and this call throw, which the
                    // catch below turns into onFail.
                    String publicKeyStr = json.get("publicKey").getAsString();
                    RSACryptor rsaCryptor = new RSACryptor();
                    PublicKey publicKey = RSACryptor.toPublicKey(publicKeyStr);

                    // 유저 아이디 암호화
                    String encryptedUserId = rsaCryptor.encrypt(publicKey, AppSettings.Companion.getSettings(mContext).getUserId());

                    FormBody.Builder builder = new FormBody.Builder()
                            .add("id", encryptedUserId);

                    // gcmIdNo is optional: it is encrypted and sent only when the key response
                    // includes it.
                    JsonElement gcmIdElement = json.get("gcmIdNo");
                    if (gcmIdElement != null) {
                        String encryptedGcmIdNo = rsaCryptor.encrypt(publicKey, gcmIdElement.getAsString());
                        builder.add("gcmIdNo", encryptedGcmIdNo);
                        Log.d(TAG, "[ENCRYPTED] gcmIdNo=" + encryptedGcmIdNo);
                    }

                    // Next step of the chain; on success this listener leaves calling the callback
                    // to that step.
                    sendEncryptedData(builder.build(), callback);
                } catch (Exception e) {
                    // Any failure in reading, parsing, key conversion or encryption ends the chain
                    // with a generic error result passed to onFail.
                    Log.e(TAG, e.getMessage(), e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    FirebaseCrashlytics.getInstance().log("body=" + (responseBody == null ? "NULL" : responseBody));
                    LoginResult result = new LoginResult();
                    result.setError("로그인 요청에 실패했습니다.");
                    callback.onFail(result);
                }
            }
        };
        // Shared by the session step and the public key request, so a network failure in either
        // ends the chain with the same error result.
        final SessionNetworker.OnFailureListener failureListener = new SessionNetworker.OnFailureListener() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, e.getMessage() == null ? "NULL" : e.getMessage());
                FirebaseCrashlytics.getInstance().recordException(e);
                LoginResult result = new LoginResult();
                result.setError("로그인 요청에 실패했습니다.");
                callback.onFail(result);
            }
        };

        // The session comes first: the public key request is sent only once runAfterSession's
        // response arrives, and that response is not read.
        mSessionNetworker.runAfterSession(new SessionNetworker.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                final String urlGetRsaPublicKey = mContext.getString(R.string.domain) + mContext.getString(R.string.url__get_rsa_publick_key);
                RequestBody body = new FormBody.Builder()
                        .add("gcmId", AppSettings.Companion.getSettings(mContext).getGcmId())
                        .build();

                mSessionNetworker.call(urlGetRsaPublicKey, body, responseListener, failureListener);
            }
        }, failureListener);
    }

    /**
     * 사용자의 로그인 상태를 알아내는 요청을 보내는 메소드
     */
    public void checkLoginStatusAsync(final CheckLoginStatusCallback callback) {
        String urlCheckLoginStatus = mContext.getString(R.string.domain) + mContext.getString(R.string.url__get_login_status);
        // The status check sends only the current gcmId; which user is meant is left to the
        // session.
        RequestBody body = new FormBody.Builder()
                .add("gcmId", AppSettings.Companion.getSettings(mContext).getGcmId())
                .build();
        mSessionNetworker.call(urlCheckLoginStatus, body, new SessionNetworker.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String body = response.body().string();
                    Log.d(TAG, "body=" + body);
                    try {
                        Gson gson = new Gson();
                        // Gson returns null for an empty body, which is handled next; malformed
                        // JSON throws JsonSyntaxException, caught below together with the body so
                        // it can be logged.
                        LoginResult result = gson.fromJson(body, LoginResult.class);
                        if (result == null) {
                            result = new LoginResult();
                            result.setError("로그인 상태를 알 수 없습니다.");
                            callback.onFail(result);
                            return;
                        }

                        // A parsed result whose status is not OK keeps its other fields but gets
                        // an error message before going to onFail.
                        if (!result.isLoggedIn()) {
                            result.setError("로그인 상태가 아닙니다.");
                            callback.onFail(result);
                            return;
                        }

                        callback.onSuccess(result);
                    } catch (JsonSyntaxException e) {
                        handleLoginException(e, body, callback);
                    }
                } catch (IOException|IllegalStateException e) {
                    // Failures while reading the body go to handleLoginException with no body to
                    // log.
                    handleLoginException(e, null, callback);
                }
            }
        }, new SessionNetworker.OnFailureListener() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Unlike processAutoLogin's failure listener, this one neither logs nor records
                // the exception.
                LoginResult result = new LoginResult();
                result.setError("로그인 요청에 실패했습니다.");
                callback.onFail(result);
            }
        });
    }

    /**
     * 로그인 과정에 실패했을 때 호출하여 실패 메시지를 지정하여 onFail 콜백을 호출한다.
     *
     * @param e Exception
     * @param body null로 가능
     * @param callback onFail 호출에 필요한 콜백
     */
    private void handleLoginException(Exception e, String body, CheckLoginStatusCallback callback) {
        Log.e(TAG, e.getMessage(), e);
        FirebaseCrashlytics.getInstance().recordException(e);
        // Attaches the body to the crash log only when the caller could read it.
        if (body != null) {
            FirebaseCrashlytics.getInstance().log(body);
        }

        // The callback gets a fresh LoginResult whose status stays NOT_LOGGED_IN, whatever the
        // server sent.
        LoginResult result = new LoginResult();
        result.setError("로그인 요청에 실패했습니다.");
        callback.onFail(result);
    }

    /**
     * 앱 자동 로그인에 암호화된 아이디 정보를 보내고, 로그인 상태를 조사한다.
     */
    private void sendEncryptedData(RequestBody body, final CheckLoginStatusCallback callback) {
        String urlRequestLogin = mContext.getString(R.string.domain) + mContext.getString(R.string.url__request_login);
        mSessionNetworker.call(urlRequestLogin, body, new SessionNetworker.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The login response body is only logged; reading it here consumes it, and the
                    // outcome rests solely on the status check that follows.
                    Log.d(TAG, "sendEncryptedData() called and response body is = " + response.body().string());
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                // The status check runs even if reading the body failed, and its outcome is
                // relayed unchanged to the caller's callback.
                checkLoginStatusAsync(new CheckLoginStatusCallback() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d(TAG, "로그인 성공!!!");
                        callback.onSuccess(loginResult);
                    }

                    @Override
                    public void onFail(LoginResult loginResult) {
                        Log.d(TAG, "로그인 실패!!!");
                        callback.onFail(loginResult);
                    }
                });
            }
        });
    }

    /**
     * Receives the outcome of a login or status request; results given to onFail always carry an
     * error message.
     */
    public interface CheckLoginStatusCallback {
        void onSuccess(LoginResult loginResult);
        void onFail(LoginResult loginResult);
    }
}
