/*
 * Fetches mini courses for CourseService, which it extends, and loads them from the local
 * MiniCourseDao. Both web entry points go through _fromWeb, which builds one Retrofit call and
 * wraps it in a Single: the call is sent on subscribe and cancelled on dispose. The response is
 * handled by GenericCourseCallback from the base class, which receives the caller's
 * paymentRequired flag.
 */
package com.dorlero.android.lib.template.ingang.domain.service;

import com.dorlero.android.lib.template.TemplateUtilityFunctions;
import com.dorlero.android.lib.template.ingang.domain.DatabaseManagerIngang;
import com.dorlero.android.lib.template.ingang.domain.entity.MiniCourse;
import com.dorlero.libdoyacutils.security.EncryptedGsonConverterFactory;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Action;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class MiniCourseService extends CourseService {
    public MiniCourseService(DatabaseManagerIngang databaseManager) {
        super(databaseManager);
    }

    /**
     * Gives CourseService "mc" as the value of mTypedPkPrefix for this course kind.
     */
    @Override
    protected void _setTypedPkPrefix() {
        mTypedPkPrefix = "mc";
    }

    @Override
    public MiniCourse get(long courseId) {
        return mIngangDatabase.getIngangDaoSession().getMiniCourseDao().load(courseId);
    }

    /**
     * Passes a null deviceId, which Retrofit leaves out of the form body, so the server gets no
     * device to check.
     */
    @Override
    public Single<MiniCourse> fromWeb(String typedPk, String userId, boolean paymentRequired) {
        return _fromWeb(typedPk, userId, null, paymentRequired);
    }

    /**
     * Adds the device UUID from mDatabase's context; otherwise the request is the same as fromWeb.
     */
    @Override
    public Single<MiniCourse> fromWebWithDeviceCheck(String typedPk, String userId, boolean paymentRequired) {
        return _fromWeb(typedPk, userId, TemplateUtilityFunctions.getDeviceUUID(mDatabase.getContext()), paymentRequired);
    }

    /**
     * includeLectures and includePayment are always posted as true. paymentRequired never reaches
     * the server; it only tells GenericCourseCallback how to treat the result. The call is built
     * eagerly and can run only once, so each returned Single supports a single subscription.
     */
    private Single<MiniCourse> _fromWeb(String typedPk, String userId, String deviceId, boolean paymentRequired) {
        final Call<MiniCourse> call = Retrofit.builder
                .baseUrl(getRestApiBaseUrl())
                .client(mClient)
                .build()
                .create(Retrofit.class)
                .get(typedPk, true, userId, true, deviceId);
        return Single.<MiniCourse>create(new SingleOnSubscribe<MiniCourse>() {
                    @Override
                    public void subscribe(SingleEmitter<MiniCourse> emitter) throws Exception {
                        call.enqueue(new GenericCourseCallback(paymentRequired, emitter));
                    }
                })
                .doOnDispose(new Action() {
                    @Override
                    public void run() throws Exception {
                        if (!call.isCanceled()) call.cancel();
                    }
                });
    }

    /**
     * The base URL comes from CourseService's getRestApiBaseUrl, so this get.php is resolved
     * against that path.
     */
    public interface Retrofit {
        retrofit2.Retrofit.Builder builder = new retrofit2.Retrofit.Builder()
                .addConverterFactory(EncryptedGsonConverterFactory.create());

        @FormUrlEncoded
        @POST("get.php")
            Call<MiniCourse> get(
                @Field("typedPk") String typedPk,
                @Field("includeLectures") boolean includeLectures,
                @Field("userId") String userId,
                @Field("includePayment") boolean includePayment,
                @Field("deviceId") String deviceId);
    }
}
