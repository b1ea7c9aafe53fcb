/*
 * Serves as the base for the ingang services: it exposes the database manager as
 * DatabaseManagerIngang and turns failed HTTP responses into exceptions. The error body is
 * decrypted and parsed as JSON, and its retCode picks the exception type. One variant returns the
 * throwable, and the deprecated one hands it to a LoadCallback.
 */
package com.dorlero.android.lib.template.ingang.domain.service;

import android.util.Log;

import com.dorlero.android.lib.template.domain.service.GenericService;
import com.dorlero.android.lib.template.ingang.domain.DatabaseManagerIngang;
import com.dorlero.libdoyacutils.security.AESCryptor;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Response;

public abstract class IngangGenericService extends GenericService {
    private static final String TAG = "IngangGenericService";

    protected DatabaseManagerIngang mIngangDatabase;

    public IngangGenericService(DatabaseManagerIngang databaseManager) {
        super(databaseManager);

        // Narrows the inherited manager once so subclasses can call getIngangDaoSession directly.
        // The cast throws ClassCastException if mDatabase holds another manager type.
        mIngangDatabase = (DatabaseManagerIngang) mDatabase;
    }

    @Deprecated
    protected void handleGetFromResultErrorBody(Response response, LoadCallback callback) {
        try {
            ResponseBody errorBody = response.errorBody();
            if (errorBody != null) {
                AESCryptor cryptor = new AESCryptor();
                String body = cryptor.decrypt(errorBody.string());

                Log.e(TAG, body);

                JsonObject result = new JsonParser().parse(body).getAsJsonObject();
                JsonElement retCodeEle = result.get("retCode");

                Integer retCode = (retCodeEle == null) ? 0 : Integer.valueOf(retCodeEle.getAsString());
                JsonElement errorMsgEle = result.get("errorMsg");
                String errorMsg = (errorMsgEle == null) ? "정보 조회 실패" : errorMsgEle.getAsString();

                if(retCode == 92) {
                    callback.onFailure(new LoadCallbackException(
                            errorMsg,
                            retCode));
                    return;
                }
            }

            callback.onFailure(new IllegalStateException("엔티티 정보를 조회할 수 없습니다."));
        } catch (IOException | AESCryptor.AESCryptorException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            callback.onFailure(e);
        }
    }

    /**
     * For example, a body that decrypts to {"retCode":"92","errorMsg":"..."} gives a
     * LoadCallbackException carrying that message and code 92. Any other code, a missing retCode
     * (read as 0) or no error body at all gives a generic IllegalStateException.
     */
    protected Throwable handleGetFromResultErrorBody(Response response) {
        try {
            ResponseBody errorBody = response.errorBody();
            if (errorBody != null) {
                AESCryptor cryptor = new AESCryptor();
                // string() consumes the OkHttp body, so it can be read only once per response.
                String body = cryptor.decrypt(errorBody.string());

                Log.e(TAG, body);

                JsonObject result = new JsonParser().parse(body).getAsJsonObject();
                JsonElement retCodeEle = result.get("retCode");

                Integer retCode = (retCodeEle == null) ? 0 : Integer.valueOf(retCodeEle.getAsString());
                JsonElement errorMsgEle = result.get("errorMsg");
                String errorMsg = (errorMsgEle == null) ? "정보 조회 실패" : errorMsgEle.getAsString();

                if(retCode == 92) {
                    return new LoadCallbackException(
                            errorMsg,
                            retCode);
                }
            }

            return new IllegalStateException("엔티티 정보를 조회할 수 없습니다.");
        } catch (IOException | AESCryptor.AESCryptorException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return e;
        }
    }
}
