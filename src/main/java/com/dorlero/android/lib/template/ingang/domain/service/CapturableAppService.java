/*
 * Loads the list of apps marked as capturable, either from the local greenDAO table or from the
 * REST endpoint. allFromWeb wraps an asynchronous Retrofit call in an RxJava Single. It writes
 * every returned entity into the local database before emitting, and cancels the call if the
 * subscriber disposes first. Both paths read through the DAO session of the injected manager, and
 * all falls back to a separately opened manager when that session throws.
 */
package com.dorlero.android.lib.template.ingang.domain.service;

import com.dorlero.android.lib.template.ingang.R;
import com.dorlero.android.lib.template.ingang.domain.DatabaseManagerIngang;
import com.dorlero.android.lib.template.ingang.domain.entity.CapturableApp;
import com.dorlero.libdoyacutils.security.EncryptedGsonConverterFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Action;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;

public class CapturableAppService extends IngangGenericService {

    private static final String TAG = "CapturableAppService";

    public CapturableAppService(DatabaseManagerIngang databaseManager) {
        super(databaseManager);
    }

    /**
     * Returns every stored row. If the shared session throws IllegalStateException, the error goes
     * to Crashlytics and the same query runs through a new DatabaseManagerIngang built from the
     * same context, which is closed before the list is returned.
     */
    public List<CapturableApp> all() {
        try {
            return mIngangDatabase.getIngangDaoSession().getCapturableAppDao().loadAll();
        } catch(IllegalStateException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            DatabaseManagerIngang db = new DatabaseManagerIngang(mIngangDatabase.getContext());

            List<CapturableApp> results = db.getIngangDaoSession().getCapturableAppDao().loadAll();

            db.close();

            return results;
        }
    }

    /**
     * The Call is built when this method runs, but nothing is sent until a subscriber arrives and
     * enqueue starts it.
     */
    public Single<CapturableApp[]> allFromWeb() {
        Call<CapturableApp[]> call = Retrofit.builder.baseUrl(getRestApiBaseUrl()).client(mClient)
                .build().create(Retrofit.class).getCapturableApps();

        return Single.create(new SingleOnSubscribe<CapturableApp[]>() {
            @Override
            public void subscribe(final SingleEmitter<CapturableApp[]> emitter) throws Exception {
                call.enqueue(new Callback<CapturableApp[]>() {
                    @Override
                    public void onResponse(Call<CapturableApp[]> call, Response<CapturableApp[]> response) {
                        CapturableApp[] result = response.body();

                        // A missing body, as with a non-2xx response, ends the Single with an
                        // error instead of an empty array.
                        if(result == null) {
                            emitter.onError(new IllegalStateException("CapturableApp 엔티티 목록을 찾을 수 없습니다."));
                            return;
                        }

                        // Entities are inserted one by one. An IllegalStateException on any insert
                        // fails the Single, and rows already written stay in place.
                        try {
                            for (CapturableApp entity : result) {
                                mIngangDatabase.getIngangDaoSession().insertOrReplace(entity);
                            }
                            emitter.onSuccess(result);
                        } catch (IllegalStateException e) {
                            emitter.onError(e);
                        }
                    }

                    @Override
                    public void onFailure(Call<CapturableApp[]> call, Throwable t) {
                        if (!emitter.isDisposed()) emitter.onError(t);
                    }
                });
            }
        }).doOnDispose(new Action() {
            @Override
            public void run() throws Exception {
                // Disposal cancels the in-flight request so its callback does not outlive the
                // subscriber.
                if(!call.isCanceled()) call.cancel();
            }
        });
    }

    public interface Retrofit {
        public static final retrofit2.Retrofit.Builder builder = new retrofit2.Retrofit.Builder()
                .addConverterFactory(EncryptedGsonConverterFactory.create());

        @GET("getCapturableApps.php")
        Call<CapturableApp[]> getCapturableApps();
    }

    /**
     * Retrofit needs a base URL ending in a slash, so relative paths such as getCapturableApps.php
     * resolve inside this rest/android/ folder.
     */
    protected String getRestApiBaseUrl() {
        return mIngangDatabase.getContext().getString(R.string.domain) + "/doyacingang/rest/android/";
    }
}
