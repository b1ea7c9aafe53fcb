/*
 * Looks up lectures in the local greenDAO database and fetches them from the REST endpoint when
 * they are missing. Each web variant builds a Retrofit Call up front, wraps it in a Single that
 * enqueues it on subscribe and cancels it on dispose, and routes the response through
 * handleFromWebResult. handleFromWebResult stores the fetched lecture under the existing local row
 * id before emitting it, so later local lookups find it. It also updates the movie server shared
 * statically on Lecture.
 */
package com.dorlero.android.lib.template.ingang.domain.service;

import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.widget.Toast;

import com.dorlero.android.lib.template.TemplateUtilityFunctions;
import com.dorlero.android.lib.template.ingang.R;
import com.dorlero.android.lib.template.ingang.domain.DatabaseManagerIngang;
import com.dorlero.android.lib.template.ingang.domain.entity.Lecture;
import com.dorlero.android.lib.template.ingang.domain.entity.LectureDao;
import com.dorlero.android.lib.template.ingang.player.MovieServer;
import com.dorlero.android.lib.template.settings.AppSettings;
import com.dorlero.android.lib.template.utils.AccountManager;
import com.dorlero.libdoyacutils.security.EncryptedGsonConverterFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Action;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class LectureService extends IngangGenericService {
    private static final String TAG = "LectureService";

    /**
     * Tags later Crashlytics reports with the stored user id; a null or empty id leaves the tag
     * unset.
     */
    public LectureService(DatabaseManagerIngang databaseManager) {
        super(databaseManager);

        String userId = AppSettings.Companion.getSettings(databaseManager.getContext()).getUserId();
        if (null == userId || userId.isEmpty()) return;
        FirebaseCrashlytics.getInstance().setUserId(userId);
    }

    public Lecture get(long lectureId) {
        return mIngangDatabase.getIngangDaoSession().getLectureDao().load(lectureId);
    }

    /**
     * Turns a local miss into an error Single, so callers get onError rather than a null value.
     */
    public Single<Lecture> single(long lectureId) {
        Lecture lecture = get(lectureId);
        if (null == lecture)
            return Single.error(new IllegalArgumentException("내부 DB에서 강의 정보를 조회할 수 없습니다."));
        return Single.just(lecture);
    }

    /**
     * Matches both the lecture number and link_db. If the query throws SQLiteException, the method
     * shows a toast, records the exception and returns null, so callers handle it the same way as
     * a missing row.
     */
    public Lecture get(long lectureNo, String linkDb) {
        try {
            return mIngangDatabase.getIngangDaoSession().getLectureDao().queryBuilder().where(
                    LectureDao.Properties.No.eq(lectureNo),
                    LectureDao.Properties.Link_db.eq(linkDb)
            ).limit(1).build().unique();
        }
        catch (SQLiteException e) {
            Toast.makeText(mIngangDatabase.getContext(), "강의 정보 조회에 실패했습니다. 문제가 계속되면 앱을 삭제 후 재설치해주세요.", Toast.LENGTH_LONG).show();
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    /**
     * 강의를 내부 DB에서 조회하고, 없을 경우 웹에서 조회하여 가져온다.
     * @param lectureNo
     * @param linkDb
     * @return 강의 정보
     */
    public Single<Lecture> single(long lectureNo, String linkDb) {
        // Goes to the network only on a local miss. The web path saves what it fetches, so a
        // repeat call with the same number and linkDb is answered locally.
        Lecture lecture = get(lectureNo, linkDb);
        if (lecture != null)
            return Single.just(lecture);
        return fromWeb(lectureNo, linkDb);
    }

    /**
     * The Call is created when this method runs but sent only when the Single is subscribed. A
     * Retrofit Call can be executed only once, so each returned Single supports one subscription.
     */
    public Single<Lecture> fromWeb(long lectureNo) {
        final Call<Lecture> call = Retrofit.builder
                .baseUrl(getRestApiBaseUrl())
                .client(mClient)
                .build()
                .create(Retrofit.class)
                .get(lectureNo);
        return Single.<Lecture>create(new SingleOnSubscribe<Lecture>() {
            @Override
            public void subscribe(SingleEmitter<Lecture> emitter) throws Exception {
                handleFromWebResult(call, emitter);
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
     * Same flow as fromWeb(long); it differs only in also posting the linkDb field.
     */
    public Single<Lecture> fromWeb(long lectureNo, String linkDb) {
        final Call<Lecture> call = Retrofit.builder
                .baseUrl(getRestApiBaseUrl())
                .client(mClient)
                .build()
                .create(Retrofit.class)
                .get(lectureNo, linkDb);
        return Single.<Lecture>create(new SingleOnSubscribe<Lecture>() {
            @Override
            public void subscribe(SingleEmitter<Lecture> emitter) throws Exception {
                handleFromWebResult(call, emitter);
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
     * Posts typedPk in place of linkDb; the rest of the flow matches the other fromWeb variants.
     */
    public Single<Lecture> fromWebByTypedPk(long lectureNo, String typedPk) {
        final Call<Lecture> call = Retrofit.builder
                .baseUrl(getRestApiBaseUrl())
                .client(mClient)
                .build()
                .create(Retrofit.class)
                .getByTypedPk(lectureNo, typedPk);
        return Single.<Lecture>create(new SingleOnSubscribe<Lecture>() {
            @Override
            public void subscribe(SingleEmitter<Lecture> emitter) throws Exception {
                handleFromWebResult(call, emitter);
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
     * Adds the user id and the device UUID to the request. Without a user id it returns an error
     * Single before any request is sent.
     */
    public Single<Lecture> fromWebByTypedPkWithDeviceCheck(long lectureNo, String typedPk) {
        Retrofit retrofit = Retrofit.builder
                .baseUrl(getRestApiBaseUrl())
                .client(mClient)
                .build()
                .create(Retrofit.class);

        AccountManager userManager = new AccountManager(mIngangDatabase.getContext());
        String userId = userManager.userId();

        if (null == userId || userId.isEmpty()) {
            return Single.error(new IllegalStateException("사용자 ID가 누락되어 정보를 조회할 수 없습니다."));
        }

        final Call<Lecture> call = retrofit.getByTypedPkWithDeviceCheck(lectureNo, typedPk, userId, TemplateUtilityFunctions.getDeviceUUID(mIngangDatabase.getContext()));
        return Single.<Lecture>create(new SingleOnSubscribe<Lecture>() {
                    @Override
                    public void subscribe(SingleEmitter<Lecture> emitter) throws Exception {
                        handleFromWebResult(call, emitter);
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
     * Used by all four web variants. Success means a body with a nonzero lecture number; the
     * lecture is then saved and emitted.
     */
    private void handleFromWebResult(final Call<Lecture> call, final SingleEmitter<Lecture> emitter) {
        call.enqueue(new Callback<Lecture>() {
            @Override
            public void onResponse(Call<Lecture> call, Response<Lecture> response) {
                Lecture lecture = response.body();
                // A missing body, or a lecture numbered 0, counts as failure. The error is built
                // from the response's error body by handleGetFromResultErrorBody.
                if (lecture == null || lecture.getNo() == 0) {
                    emitter.onError(handleGetFromResultErrorBody(response));
                    return;
                }

                // 동영상 서버 설정
                if (lecture.getMovieServer() != null) {
                    FirebaseCrashlytics.getInstance().log("lecture.getMovieServer()="+lecture.getMovieServer());

                    // Lecture.currentServer is static, so the most recently fetched lecture that
                    // names a movie server decides it for every reader.
                    Uri uri = Uri.parse(lecture.getMovieServer());
                    Lecture.currentServer = MovieServer.Companion.findByUri(uri);
                }

                // Reusing the local row id makes insertOrReplace overwrite the stored lecture with
                // the same number and linkDb instead of adding a duplicate row.
                Lecture foundLecture = get(lecture.getNo(), lecture.getLinkDb());
                if (foundLecture != null) {
                    lecture.setId(foundLecture.getId());
                }

                // Saved before onSuccess, so anything a subscriber does next already sees the
                // stored lecture.
                mIngangDatabase.getIngangDaoSession().insertOrReplace(lecture);
                emitter.onSuccess(lecture);
            }

            @Override
            public void onFailure(Call<Lecture> call, Throwable t) {
                // after a dispose, the cancelled call's failure has no one to go to
                emitter.tryOnError(t);
            }
        });
    }

    /**
     * Every request goes to this base plus "get.php". The host comes from the R.string.domain
     * resource of the database's context.
     */
    private String getRestApiBaseUrl() {
        return mIngangDatabase.getContext().getString(R.string.domain) + "/doyacingang/rest/lecture/";
    }

    /**
     * All four calls post form fields to the same get.php; the server can tell them apart only by
     * which fields are present. The shared builder carries the encrypted Gson converter, and each
     * call site sets the base URL and client and then builds a new Retrofit instance.
     */
    public interface Retrofit {
        retrofit2.Retrofit.Builder builder = new retrofit2.Retrofit.Builder()
                .addConverterFactory(EncryptedGsonConverterFactory.create());

        @FormUrlEncoded
        @POST("get.php")
        Call<Lecture> get(
                @Field("no") long lectureNo,
                @Field("linkDb") String linkDb);

        @FormUrlEncoded
        @POST("get.php")
        Call<Lecture> get(
                @Field("no") long lectureNo);

        @FormUrlEncoded
        @POST("get.php")
        Call<Lecture> getByTypedPk(
                @Field("no") long lectureNo,
                @Field("typedPk") String typedPk);

        /**
         * The compactPkNo value is posted under the same "no" field as the lecture number in the
         * other methods.
         */
        @FormUrlEncoded
        @POST("get.php")
        Call<Lecture> getByTypedPkWithDeviceCheck(
                @Field("no") long compactPkNo,
                @Field("typedPk") String typedPk,
                @Field("userId") String userId,
                @Field("deviceId") String deviceId);
    }
}
