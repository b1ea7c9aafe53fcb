/*
 * Keeps a user's course payments in the local greenDAO table and syncs them with the coursePayment
 * REST folder. getActiveFrom decides whether a user holds a live payment; for a lecture it walks
 * every container that includes it and asks the course-level overload. listAfterSynchronizing
 * sends the numbers of locally held payments to the server, stores whatever comes back along with
 * its attached regular or mini course, and emits the list. Network methods return Singles that
 * enqueue the Retrofit call on subscribe and cancel it on dispose.
 */
package com.dorlero.android.lib.template.ingang.domain.service;

import android.util.Log;

import com.dorlero.android.lib.template.ingang.R;
import com.dorlero.android.lib.template.ingang.domain.DatabaseManagerIngang;
import com.dorlero.android.lib.template.ingang.domain.entity.Course;
import com.dorlero.android.lib.template.ingang.domain.entity.CoursePayment;
import com.dorlero.android.lib.template.ingang.domain.entity.CoursePaymentDao;
import com.dorlero.android.lib.template.ingang.domain.entity.Lecture;
import com.dorlero.android.lib.template.ingang.domain.entity.LectureContainer;
import com.dorlero.libdoyacutils.UtilityFunctions;
import com.dorlero.libdoyacutils.security.EncryptedGsonConverterFactory;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Action;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class CoursePaymentService extends IngangGenericService {
    private static final String TAG = "CoursePaymentService";

    /**
     * Payment DAO, taken once from the session when the service is built.
     */
    private CoursePaymentDao mDao;

    public CoursePaymentService(DatabaseManagerIngang databaseManager) {
        super(databaseManager);

        mDao = mIngangDatabase.getIngangDaoSession().getCoursePaymentDao();
    }

    public CoursePayment get(long entityId) {
        return mDao.load(entityId);
    }

    public Single<CoursePayment> fromWeb(long entityId) {
        return handleFromWebResult(Retrofit.builder.baseUrl(getRestApiBaseUrl()).client(mClient)
                .build().create(Retrofit.class).get(entityId));
    }

    /**
     * Returns null when the lecture sits in no container, or when none of the containers' courses
     * has an active payment for this user. Otherwise it returns the first entry of the collected
     * payments after the end-date sort.
     */
    public CoursePayment getActiveFrom(Lecture lecture, String userId) {
        LectureContainerService lectureContainerService = new LectureContainerService(mIngangDatabase);

        List<LectureContainer> lectureContainers = lectureContainerService.getLectureIncludedList(lecture);
        if(lectureContainers == null || lectureContainers.isEmpty()) return null;

        List<CoursePayment> payments = new ArrayList<>();

        for(LectureContainer lectureContainer : lectureContainers) {
            // Each container's course is checked with the Course overload, so a lecture sold in
            // several courses can yield several candidate payments.
            CoursePayment payment = getActiveFrom(lectureContainer.getCourse(), userId);

            if(payment != null) payments.add(payment);
        }

        if(payments.isEmpty()) return null;

        Collections.sort(payments, new Comparator<CoursePayment>() {
            @Override
            public int compare(CoursePayment o1, CoursePayment o2) {
                return (o2.getEndDate().before(o1.getEndDate())) ? -1 : 0;
            }
        });

        return payments.get(0);
    }

    /**
     * Rows are matched on typed key and user and read with the newest E_day first. The first row
     * that UtilityFunctions.isExpired does not report as expired is returned, or null if every row
     * is expired.
     */
    public CoursePayment getActiveFrom(Course course, String userId) {
        List<CoursePayment> payments = mDao.queryBuilder()
                .where(CoursePaymentDao.Properties.TypedPk.eq(course.getTypedPk()),
                        CoursePaymentDao.Properties.Userid.eq(userId))
                .orderDesc(CoursePaymentDao.Properties.E_day)
                .list();

        if(payments == null || payments.isEmpty()) return null;

        for(CoursePayment payment : payments) {
            if(!UtilityFunctions.isExpired(payment.getEndDate(), true))
                return payment;
        }

        return null;
    }

    public Single<List<CoursePayment>> listAfterSynchronizing(final String userId) {
        List<CoursePayment> payments = list(userId);
        // Joins local payment numbers with commas and no trailing separator. For example, payments
        // 3, 7 and 9 give "3,7,9", and no payments give an empty string.
        StringBuilder paymentPks = new StringBuilder();

        if(payments != null && !payments.isEmpty()) {
            Iterator<CoursePayment> iterator = payments.iterator();
            while(iterator.hasNext()) {
                paymentPks.append(iterator.next().getNo());
                if(iterator.hasNext()) paymentPks.append(",");
            }
        }

        // The request is built before subscription, with the third form field fixed at "1".
        Call<CoursePayment[]> call = Retrofit.builder.baseUrl(getRestApiBaseUrl()).client(mClient)
                .build().create(Retrofit.class)
                .getSynchronizedData(paymentPks.toString(), userId, "1");

        return Single.create(new SingleOnSubscribe<List<CoursePayment>>() {
            @Override
            public void subscribe(final SingleEmitter<List<CoursePayment>> emitter) throws Exception {
                call.enqueue(new Callback<CoursePayment[]>() {
                    @Override
                    public void onResponse(Call<CoursePayment[]> call, Response<CoursePayment[]> response) {
                        CoursePayment[] paymentArr = response.body();

                        List<CoursePayment> paymentList = new ArrayList<>();

                        // A missing body is not an error here: the Single succeeds with an empty
                        // list.
                        if(paymentArr != null) {
                            for (CoursePayment payment : paymentArr) {
                                Log.e(TAG, "payment.getTypedPk()=" + payment.getTypedPk());
                                // Each payment is written before its course. Only one course is
                                // stored per payment, and the regular course is checked first.
                                mIngangDatabase.getIngangDaoSession().insertOrReplace(payment);

                                if (payment.getRegularCourse() != null) {
                                    RegularCourseService regularCourseService = new RegularCourseService(mIngangDatabase);

                                    regularCourseService.addOrUpdate(payment.getRegularCourse());

                                } else if (payment.getMiniCourse() != null) {
                                    MiniCourseService miniCourseService = new MiniCourseService(mIngangDatabase);

                                    miniCourseService.addOrUpdate(payment.getMiniCourse());
                                }

                                paymentList.add(payment);
                            }
                        }

                        emitter.onSuccess(paymentList);
                    }

                    @Override
                    public void onFailure(Call<CoursePayment[]> call, Throwable t) {
                        // after a dispose, the cancelled call's failure has no one to go to
                        emitter.tryOnError(t);
                    }
                });
            }
        }).doOnDispose(new Action() {
            @Override
            public void run() throws Exception {
                if(!call.isCanceled()) call.cancel();
            }
        });
    }

    /**
     * Returns every stored payment for the user, whether expired or not.
     */
    public List<CoursePayment> list(String userId) {
        return mIngangDatabase.getIngangDaoSession().getCoursePaymentDao().queryBuilder()
                .where(CoursePaymentDao.Properties.Userid.eq(userId)).build().list();
    }

    /**
     * Used by fromWeb. A body-less response fails with IllegalStateException; otherwise the
     * payment is stored with insertOrReplace before it is emitted.
     */
    private Single<CoursePayment> handleFromWebResult(final Call<CoursePayment> call) {
        return Single.create(new SingleOnSubscribe<CoursePayment>() {
            @Override
            public void subscribe(final SingleEmitter<CoursePayment> emitter) throws Exception {
                call.enqueue(new Callback<CoursePayment>() {
                    @Override
                    public void onResponse(Call<CoursePayment> call, Response<CoursePayment> response) {
                        CoursePayment result = response.body();

                        if(result == null) {
                            emitter.onError(new IllegalStateException("CoursePayment 엔티티를 조회할 수 없습니다."));
                            return;
                        }

                        mIngangDatabase.getIngangDaoSession().insertOrReplace(result);
                        emitter.onSuccess(result);
                    }

                    @Override
                    public void onFailure(Call<CoursePayment> call, Throwable t) {
                        // tryOnError sends the failure only to a live emitter, so a failure from
                        // the cancel made on dispose is dropped rather than raised to RxJava's
                        // global error handler.
                        emitter.tryOnError(t);
                    }
                });
            }
        }).doOnDispose(new Action() {
            @Override
            public void run() throws Exception {
                if(!call.isCanceled()) call.cancel();
            }
        });
    }

    public interface Retrofit {
        public static final retrofit2.Retrofit.Builder builder = new retrofit2.Retrofit.Builder()
                .addConverterFactory(EncryptedGsonConverterFactory.create());

        /**
         * Posts the payment number as the form field "no".
         */
        @FormUrlEncoded
        @POST("get.php")
        Call<CoursePayment> get(@Field("no") long entityId);

        /**
         * Posts the comma-joined local numbers, the user id and the field v.
         */
        @FormUrlEncoded
        @POST("getSynchronizedData.php")
        Call<CoursePayment[]> getSynchronizedData(@Field("paymentPks") String paymentPks,
                                                  @Field("userId") String userId,
                                                  @Field("v") String v);
    }

    /**
     * Payment endpoints sit under rest/coursePayment/ on the domain taken from resources.
     */
    private String getRestApiBaseUrl() {
        return mIngangDatabase.getContext().getString(R.string.domain) + "/doyacingang/rest/coursePayment/";
    }
}
