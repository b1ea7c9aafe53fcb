/*
 * Serves as the base for course services whose subclasses differ in key prefix and in how they
 * fetch a course from the server. A typed course key is the subclass prefix followed by the
 * numeric id. Lookups try the local database first and go to the web only on a miss. Web results
 * pass through GenericCourseCallback into fromWebCallback, which applies the payment rule and
 * reconciles a changed payment. It then stores the course with addOrUpdate, which rewrites the
 * course's containers, its lectures and the join rows that link them.
 */
package com.dorlero.android.lib.template.ingang.domain.service;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.dorlero.android.lib.doyacmediaplayer.DorleroVideoException;
import com.dorlero.android.lib.template.ingang.R;
import com.dorlero.android.lib.template.ingang.domain.DatabaseManagerIngang;
import com.dorlero.android.lib.template.ingang.domain.entity.Course;
import com.dorlero.android.lib.template.ingang.domain.entity.CoursePayment;
import com.dorlero.android.lib.template.ingang.domain.entity.Lecture;
import com.dorlero.android.lib.template.ingang.domain.entity.LectureContainer;
import com.dorlero.android.lib.template.ingang.domain.entity.LectureContainerDao;
import com.dorlero.android.lib.template.ingang.domain.entity.LectureContainersWithLectures;
import com.dorlero.android.lib.template.ingang.domain.entity.LectureContainersWithLecturesDao;
import com.dorlero.android.lib.template.ingang.domain.entity.SpecialCourse;
import com.dorlero.android.lib.template.ingang.domain.utility.CourseUtility;
import com.dorlero.android.lib.template.settings.AppSettings;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.net.URLEncoder;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class CourseService extends IngangGenericService {
    private static final String TAG = "CourseService";

    /**
     * Set by _setTypedPkPrefix during construction and used both to build and to strip typed keys.
     */
    protected String mTypedPkPrefix;

    public abstract Course get(long entityId);

    public CourseService(DatabaseManagerIngang databaseManager) {
        super(databaseManager);

        // This runs from the base constructor, so the subclass override executes before the
        // subclass's own field initializers.
        _setTypedPkPrefix();
    }

    public Course get(String typedPk) {
        // Strips the prefix and parses the rest. For example, with prefix "R" the key "R12" loads
        // id 12; a key that is not prefix plus digits makes parseLong throw NumberFormatException.
        return get(Long.parseLong(typedPk.replace(mTypedPkPrefix, "")));
    }

    public Single<? extends Course> get(long entityId, String userId) {
        return get(mTypedPkPrefix + entityId, userId);
    }

    /**
     * A stored course is wrapped in Single.just. Only a database miss triggers fromWeb, and that
     * path requires a payment.
     */
    public Single<? extends Course> get(String typedPk, String userId) {
        Course result = get(typedPk);

        if(result != null) return Single.just(result);

        return fromWeb(typedPk, userId);
    }

    public Single<? extends Course> fromWeb(long entityId, String userId) {
        return fromWeb(mTypedPkPrefix + entityId, userId, true);
    }

    public Single<? extends Course> fromWeb(String typedPk, String userId) {
        return fromWeb(typedPk, userId, true);
    }

    public abstract Single<? extends Course> fromWeb(final String typedPk, final String userId, final boolean paymentRequired);

    public Single<? extends Course> fromWebWithDeviceCheck(long entityId, String userId) {
        return fromWebWithDeviceCheck(mTypedPkPrefix + entityId, userId, true);
    }

    public abstract Single<? extends Course> fromWebWithDeviceCheck(final String typedPk, final String userId, final boolean paymentRequired);

    protected abstract void _setTypedPkPrefix();

    /**
     * The first insert returns the course row id that every container is tied to.
     */
    void addOrUpdate(Course course) {
        long entityId = mIngangDatabase.getIngangDaoSession().insertOrReplace(course);

        List<LectureContainer> lectureContainers = course.getLectureContainers();
        if(lectureContainers == null) return;

        LectureService lectureService = new LectureService(mIngangDatabase);

        Log.e(TAG, "course.getTitle() ==>> " + course.getTitle());
        for(LectureContainer lectureContainer : lectureContainers) {
            lectureContainer.setCourseNo(entityId);

            QueryBuilder<LectureContainer> qb = mIngangDatabase.getIngangDaoSession().getLectureContainerDao()
                    .queryBuilder();
            qb.where(LectureContainerDao.Properties.TypedPk.eq(lectureContainer.getTypedPk()),
                    LectureContainerDao.Properties.CourseNo.eq(entityId));

            // A container with the same typed key under this course keeps its old id, so
            // insertOrReplace updates that row instead of adding another. unique throws if more
            // than one row matches.
            LectureContainer oldLectureContainer = qb.unique();
            if(oldLectureContainer != null) {
                Log.e(TAG, "oldContainer is NOT NULL! " + "oldContainer.getId()=" + oldLectureContainer.getId());
                lectureContainer.setId(oldLectureContainer.getId());
            }
            Log.e(TAG, "lectureContainer.getId()=" + lectureContainer.getId() + " / typedPk=" + lectureContainer.getTypedPk());

            long lectureContainerId = mIngangDatabase.getIngangDaoSession().getLectureContainerDao()
                    .insertOrReplace(lectureContainer);
            Log.e(TAG, "lectureContainerId=" + lectureContainerId + " / typedPk=" + lectureContainer.getTypedPk());

            // All join rows for the container are deleted before its lectures are relinked, so
            // lectures missing from the new list lose their link.
            clearOldContainer(lectureContainerId);

            List<Lecture> lectures = lectureContainer.getLectures();
            if(lectures == null) continue;

            for(Lecture lecture : lectures) {
                // Lectures are matched on number plus linkDb and reuse the stored id in the same
                // way.
                Lecture oldLecture = lectureService.get(lecture.getNo(), lecture.getLinkDb());
                if(oldLecture != null) {
                    lecture.setId(oldLecture.getId());
                }

                long lectureId = mIngangDatabase.getIngangDaoSession().insertOrReplace(lecture);

                LectureContainersWithLectures entity = new LectureContainersWithLectures();
                entity.setLectureContainerId(lectureContainerId);
                entity.setLectureId(lectureId);

                mIngangDatabase.getIngangDaoSession().insertOrReplace(entity);
            }
        }

        // The course row is written again after all of its children are stored.
        mIngangDatabase.getIngangDaoSession().insertOrReplace(course);
    }

    /**
     * Deletes in SQL without detaching the deleted join entities from greenDAO's identity scope.
     */
    private void clearOldContainer(long newContainerId) {
        LectureContainersWithLecturesDao dao = mIngangDatabase.getIngangDaoSession().getLectureContainersWithLecturesDao();

        QueryBuilder<LectureContainersWithLectures> qb = dao.queryBuilder();
        qb.where(LectureContainersWithLecturesDao.Properties.LectureContainerId.eq(newContainerId));

        qb.buildDelete().executeDeleteWithoutDetachingEntities();
    }

    protected class GenericCourseCallback<T extends Course> implements Callback<T> {
        private boolean paymentRequired;
        private SingleEmitter<T> emitter;

        public GenericCourseCallback(boolean _paymentRequired, SingleEmitter<T> _emitter) {
            paymentRequired = _paymentRequired;
            emitter = _emitter;
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            T course = response.body();

            // A body-less response or a course numbered 0 counts as a failure, and the error is
            // decoded from the response's error body.
            if(course == null || course.getNo() == 0) {
                if (!emitter.isDisposed()) emitter.onError(handleGetFromResultErrorBody(response));
                return;
            }

            fromWebCallback(course, paymentRequired, emitter);
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            if (!emitter.isDisposed()) emitter.onError(t);
        }
    }

    /**
     * Payment is enforced only when paymentRequired is true, the user flag is below 9, and the
     * user is not the course's teacher with a flag of 8 or more. Even then, a SpecialCourse or a
     * course carrying a payment passes.
     */
    protected <T extends Course> void fromWebCallback(T course, boolean paymentRequired, SingleEmitter<T> emitter) {
        AppSettings settings = AppSettings.Companion.getSettings(mDatabase.getContext());
        CoursePayment coursePayment = course.getTransientCoursePayment();

        boolean isVisitor = settings.getUserFlag() >= 8
                && settings.getUserId().equals(course.getTeacherId());

        // 결제여부 체크
        if(settings.getUserFlag() < 9
                && !isVisitor && paymentRequired) {
            if (coursePayment == null && !(course instanceof SpecialCourse)) {
                // With no user id, the app opens its login page through its own applink scheme
                // with the URL-encoded address and fails with code 100000. A logged-in user simply
                // gets a payment-required error.
                if (settings.getUserId() == null || settings.getUserId().isEmpty()) {
                    String callbackUrl = mDatabase.getContext().getString(R.string.url__login);
                    String encodedUrl = URLEncoder.encode(callbackUrl);

                    Intent intent = new Intent();
                    intent.setData(Uri.parse(mDatabase.getContext().getString(R.string.applink_scheme) + "://webview?url=" + encodedUrl));
                    mDatabase.getContext().startActivity(intent);

                    emitter.onError(new DorleroVideoException("로그인이 되어 있지 않습니다. 로그인 후 진행해주세요", null, 100000));
                } else {
                    emitter.onError(new DorleroVideoException("결제가 필요한 서비스입니다. 강의명: " + course.getTitle()));
                }
                return;
            }
        }

        if(coursePayment != null) {
            CoursePaymentService coursePaymentService = new CoursePaymentService(mIngangDatabase);

            // The stored payment with the same number is read before it is overwritten, so its old
            // typed key can still be compared.
            CoursePayment deprecatedPayment = coursePaymentService.get(coursePayment.getNo());

            mIngangDatabase.getIngangDaoSession().insertOrReplace(coursePayment);

            // 결제 항목이 변경된 경우 처리
            if(deprecatedPayment != null && !deprecatedPayment.getTypedPk().equals(coursePayment.getTypedPk())) {
                // If that payment used to point to another course, that old course is removed only
                // when no other payment still involves it.
                Course deprecatedCourse = CourseUtility.getCourseByPayment(deprecatedPayment, mIngangDatabase);

                if(!CourseUtility.hasInvolvedPayment(deprecatedCourse, mIngangDatabase)) {
                    Log.e(TAG, "강좌와 연동된 다른 결제 내역이 없어서 삭제 처리!");
                    CourseUtility.remove(deprecatedCourse, mIngangDatabase);
                } else {
                    Log.e(TAG, "강좌와 연동된 다른 결제 내역이 있어서 삭제 불가!");
                }
            }
        }

        // Storing happens only after the checks, so a refused course is never written.
        addOrUpdate(course);

        emitter.onSuccess(course);
    }

    protected String getRestApiBaseUrl() {
        return mIngangDatabase.getContext().getString(R.string.domain) + "/doyacimpl/rest/course/";
    }
}
