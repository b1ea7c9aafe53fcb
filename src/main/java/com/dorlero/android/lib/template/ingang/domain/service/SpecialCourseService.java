/*
 * Fetches special courses for CourseService and loads them from the local SpecialCourseDao, one by
 * row id or all at once. Web fetches follow the same eager-call, enqueue-on-subscribe,
 * cancel-on-dispose pattern as the other course services. This service differs from them by
 * overriding fromWebCallback so that results are always handled as not requiring payment.
 */
package com.dorlero.android.lib.template.ingang.domain.service;

import com.dorlero.android.lib.template.TemplateUtilityFunctions;
import com.dorlero.android.lib.template.ingang.domain.DatabaseManagerIngang;
import com.dorlero.android.lib.template.ingang.domain.entity.Course;
import com.dorlero.android.lib.template.ingang.domain.entity.SpecialCourse;
import com.dorlero.libdoyacutils.security.EncryptedGsonConverterFactory;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Action;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class SpecialCourseService extends CourseService {
    public SpecialCourseService(DatabaseManagerIngang databaseManager) {
        super(databaseManager);
    }

    /**
     * Supplies "sc" to CourseService as mTypedPkPrefix.
     */
    @Override
    protected void _setTypedPkPrefix() {
        mTypedPkPrefix = "sc";
    }

    /**
     * Declared as Course but loads from the SpecialCourseDao. The result is null when no row has
     * this id.
     */
    @Override
    public Course get(long courseId) {
        return mIngangDatabase.getIngangDaoSession().getSpecialCourseDao().load(courseId);
    }

    /**
     * Sends no deviceId field, because Retrofit omits null form values.
     */
    @Override
    public Single<SpecialCourse> fromWeb(String typedPk, String userId, boolean paymentRequired) {
        return _fromWeb(typedPk, userId, null, paymentRequired);
    }

    /**
     * Adds the device UUID read from mDatabase's context.
     */
    @Override
    public Single<SpecialCourse> fromWebWithDeviceCheck(String typedPk, String userId, boolean paymentRequired) {
        return _fromWeb(typedPk, userId, TemplateUtilityFunctions.getDeviceUUID(mDatabase.getContext()), paymentRequired);
    }

    /**
     * Posts includeLectures and includePayment as true regardless of paymentRequired, which goes
     * only to GenericCourseCallback. Disposing cancels the request if it is still running.
     */
    private Single<SpecialCourse> _fromWeb(String typedPk, String userId, String deviceId, boolean paymentRequired) {
        final Call<SpecialCourse> call = Retrofit.builder
                .baseUrl(getRestApiBaseUrl())
                .client(mClient)
                .build()
                .create(Retrofit.class)
                .get(typedPk, true, userId, true, deviceId);
        return Single.<SpecialCourse>create(new SingleOnSubscribe<SpecialCourse>() {
                    @Override
                    public void subscribe(SingleEmitter<SpecialCourse> emitter) throws Exception {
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
     * Whatever paymentRequired the caller gave, the base fromWebCallback receives false. For
     * example, fromWeb(pk, user, true) is still processed as if payment were not required.
     */
    @Override
    protected <T extends Course> void fromWebCallback(T course, boolean paymentRequired, SingleEmitter<T> emitter) {
        super.fromWebCallback(course, false, emitter);
    }

    /**
     * greenDAO loadAll returns every stored special course, or an empty list if none is stored.
     */
    public List<SpecialCourse> getAll() {
        return mIngangDatabase.getIngangDaoSession().getSpecialCourseDao().loadAll();
    }

    /**
     * The converter on this shared builder decodes the encrypted response into SpecialCourse.
     */
    public interface Retrofit {
        retrofit2.Retrofit.Builder builder = new retrofit2.Retrofit.Builder()
                .addConverterFactory(EncryptedGsonConverterFactory.create());

        @FormUrlEncoded
        @POST("get.php")
        Call<SpecialCourse> get(
                @Field("typedPk") String typedPk,
                @Field("includeLectures") boolean includeLectures,
                @Field("userId") String userId,
                @Field("includePayment") boolean includePayment,
                @Field("deviceId") String deviceId);
    }
}
