package com.dorlero.android.lib.template.domain.service;

import com.dorlero.android.lib.template.domain.DatabaseManager;

import okhttp3.OkHttpClient;

/**
 * Base for services that read the local database and call the REST server.
 */
public class GenericService {

    protected DatabaseManager mDatabase;

    protected OkHttpClient mClient;

    public GenericService(DatabaseManager databaseManager) {
        mDatabase = databaseManager;
        mClient = new OkHttpClient.Builder().build();
    }

    public interface LoadCallback<T> {
        void onSuccess(T result);

        void onFailure(Throwable t);
    }

    /**
     * A failure the server reported with a code, e.g. 92 for a device it does not accept.
     */
    public static class LoadCallbackException extends Exception {
        private final int mErrorCode;

        public LoadCallbackException(String message, int errorCode) {
            super(message);
            mErrorCode = errorCode;
        }

        public int getErrorCode() {
            return mErrorCode;
        }
    }
}
