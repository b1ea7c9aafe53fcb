/*
 * Fetches regular courses for CourseService and loads them from the local RegularCourseDao.
 * fromWeb and fromWebWithDeviceCheck differ only in whether a device UUID is sent. Both build one
 * Retrofit call in _fromWeb, enqueue it when the Single is subscribed and cancel it on dispose,
 * and the base class's GenericCourseCallback turns the response into the Single's result.
 */
package com.dorlero.android.lib.template.ingang.domain.service;

import com.dorlero.android.lib.template.TemplateUtilityFunctions;
import com.dorlero.android.lib.template.ingang.domain.DatabaseManagerIngang;
import com.dorlero.android.lib.template.ingang.domain.entity.RegularCourse;
import com.dorlero.libdoyacutils.security.EncryptedGsonConverterFactory;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Action;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class RegularCourseService extends CourseService {
    public RegularCourseService(DatabaseManagerIngang databaseManager) {
        super(databaseManager);
    }

    /**
     * Supplies "rc" to CourseService as mTypedPkPrefix.
     */
    @Override
    protected void _setTypedPkPrefix() {
        mTypedPkPrefix = "rc";
    }

    /**
     * greenDAO load returns null when no regular course has this row id.
     */
    @Override
    public RegularCourse get(long courseId) {
        return mIngangDatabase.getIngangDaoSession().getRegularCourseDao().load(courseId);
    }

    /**
     * A null deviceId is dropped from the form body by Retrofit, so this request carries no device
     * field.
     */
    @Override
    public Single<RegularCourse> fromWeb(String typedPk, String userId, boolean paymentRequired) {
        return _fromWeb(typedPk, userId, null, paymentRequired);
    }

    /**
     * The UUID comes from mDatabase's context and is posted as deviceId.
     */
    @Override
    public Single<RegularCourse> fromWebWithDeviceCheck(String typedPk, String userId, boolean paymentRequired) {
        return _fromWeb(typedPk, userId, TemplateUtilityFunctions.getDeviceUUID(mDatabase.getContext()), paymentRequired);
    }

    /**
     * The request always asks for lectures and payment data (both flags true). paymentRequired is
     * passed only to GenericCourseCallback. Naming RegularCourseService.Retrofit explicitly
     * selects this class's interface, whose get returns Call<RegularCourse>.
     */
    private Single<RegularCourse> _fromWeb(String typedPk, String userId, String deviceId, boolean paymentRequired) {
        final Call<RegularCourse> call = Retrofit.builder
                .baseUrl(getRestApiBaseUrl())
                .client(mClient)
                .build()
                .create(RegularCourseService.Retrofit.class)
                .get(typedPk, true, userId, true, deviceId);
        return Single.<RegularCourse>create(new SingleOnSubscribe<RegularCourse>() {
                    @Override
                    public void subscribe(SingleEmitter<RegularCourse> emitter) throws Exception {
                        // enqueue runs only on subscribe, so building the Single sends nothing.
                        // Subscribing twice would enqueue the same Call again, which Retrofit
                        // refuses.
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
     * Shares one builder carrying the encrypted Gson converter; each _fromWeb call sets its own
     * base URL and client before building.
     */
    public interface Retrofit {
        retrofit2.Retrofit.Builder builder = new retrofit2.Retrofit.Builder()
                .addConverterFactory(EncryptedGsonConverterFactory.create());

        @FormUrlEncoded
        @POST("get.php")
        Call<RegularCourse> get(
                @Field("typedPk") String typedPk,
                @Field("includeLectures") boolean includeLectures,
                @Field("userId") String userId,
                @Field("includePayment") boolean includePayment,
                @Field("deviceId") String deviceId);
    }
}
