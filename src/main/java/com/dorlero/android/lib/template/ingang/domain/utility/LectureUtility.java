/*
 * Lecture helpers that load a lecture from intent extras, delete its downloaded files, check
 * whether it is downloaded, and keep the expiry stored in its encrypted offline videos matched to
 * its payment. As a subclass of CommonLectureUtility, it also exposes validateFiles. On the DRM
 * path, updateDrmAsync refreshes the course from the web and then calls updateDrm. updateDrm finds
 * the active payment, stores it on the lecture as a transient field, and calls syncVideoMetadata.
 * syncVideoMetadata reads that field to choose the new expiry for each quality's offline video.
 */
package com.dorlero.android.lib.template.ingang.domain.utility;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.dorlero.android.lib.doyacmediaplayer.DorleroVideoMetadata;
import com.dorlero.android.lib.doyacmediaplayer.VideoCrypto;
import com.dorlero.android.lib.doyacmediaplayer.VideoQuality;
import com.dorlero.android.lib.template.TemplateUtilityFunctions;
import com.dorlero.android.lib.template.domain.entity.BinaryDownloadQueueEntry;
import com.dorlero.android.lib.template.domain.entity.BinaryDownloadQueueEntryDao;
import com.dorlero.android.lib.template.domain.entity.DownloadQueueEntry;
import com.dorlero.android.lib.template.domain.entity.DownloadQueueEntryDao;
import com.dorlero.android.lib.template.ingang.domain.DatabaseManagerIngang;
import com.dorlero.android.lib.template.ingang.domain.entity.Course;
import com.dorlero.android.lib.template.ingang.domain.entity.CoursePayment;
import com.dorlero.android.lib.template.ingang.domain.entity.Lecture;
import com.dorlero.android.lib.template.ingang.domain.entity.MiniCourse;
import com.dorlero.android.lib.template.ingang.domain.entity.RegularCourse;
import com.dorlero.android.lib.template.ingang.domain.entity.SpecialCourse;
import com.dorlero.android.lib.template.ingang.domain.service.CoursePaymentService;
import com.dorlero.android.lib.template.ingang.domain.service.CourseService;
import com.dorlero.android.lib.template.ingang.domain.service.MiniCourseService;
import com.dorlero.android.lib.template.ingang.domain.service.RegularCourseService;
import com.dorlero.android.lib.template.ingang.domain.service.SpecialCourseService;
import com.dorlero.android.lib.template.settings.AppSettings;
import com.dorlero.libdoyacutils.DYLegacyLog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

import java.util.Date;
import java.util.List;
import java.util.Set;

public class LectureUtility extends CommonLectureUtility {
    private static final String TAG = "LectureUtility";

    /**
     * 현재 Lecture 객체의 오프라인 보관영상이 존재한다면 해당하는 Course의 만료시각을 검사해서 업데이트 하는 작업을 수행한다.
     */
    public static void syncVideoMetadata(Context context, Lecture lecture, DatabaseManagerIngang databaseManager) {
        DYLegacyLog.e(TAG, "syncVideoMetadata() called!!!!!");
        // Read from the transient field, so the payment must be set on the lecture before this
        // call, as updateDrm does. Without a payment, only SpecialCourse lectures are updated.
        CoursePayment coursePayment = lecture.getTransientCoursePayment();
        // The device UUID serves as the request id both when reading the metadata and when
        // rewriting it.
        String requestId = TemplateUtilityFunctions.getDeviceUUID(context);


        // Each quality is tried in turn, so every downloaded quality of the lecture receives the
        // same expiry.
        for (VideoQuality videoQuality : VideoQuality.values()) {
            Uri videoUri = lecture.getOfflineVideoUri(context, videoQuality);
            DYLegacyLog.e(TAG, "videoUri =====>>>>> " + videoUri);

            if (videoUri != null) {
                DYLegacyLog.e(TAG, "Lecture.checkOfflineVideo(videoUri, databaseManager) ===>>> " + Lecture.checkOfflineVideo(videoUri, databaseManager));
                // Only offline videos that pass checkOfflineVideo have their metadata read and
                // rewritten.
                if (Lecture.checkOfflineVideo(videoUri, databaseManager)) {
                    DorleroVideoMetadata dorleroVideoMetadata = VideoCrypto.extractMetadata(videoUri, requestId);

                    // 결제 내역이 있으면 결제 종료일로, SpecialCourse 라면 하루 뒤로 만료시각을 갱신한다.
                    if (coursePayment != null) {
                        // A payment without an end date is reported to Crashlytics, and that
                        // video's metadata is left unchanged.
                        if (coursePayment.getEndDate() == null) {
                            FirebaseCrashlytics.getInstance().recordException(new NullPointerException("CASE LectureUtility.syncVideoMetadata"));
                        } else {
                            dorleroVideoMetadata.setExpiry(coursePayment.getEndDate());
                            VideoCrypto.updateMetadata(videoUri, dorleroVideoMetadata, requestId);
                        }
                    } else {
                        if (lecture.getCourseType().equals(SpecialCourse.class)) {
                            // Example: when called at time T in milliseconds, the new expiry is T
                            // + 86,400,000, so a SpecialCourse video stays valid for one day after
                            // each sync.
                            dorleroVideoMetadata.setExpiry(new Date(System.currentTimeMillis() + (1L * DateUtils.DAY_IN_MILLIS)));
                            VideoCrypto.updateMetadata(videoUri, dorleroVideoMetadata, requestId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds a lecture from a Bundle. The lecture id is read as a long under the key "Lecture",
     * and the course typedPk as a string under the key "Course", both keys being the classes'
     * simple names. Null extras, a missing lecture key, or an id that is not in the database all
     * give null.
     */
    public static Lecture getLectureFromExtras(Bundle extras, DatabaseManagerIngang databaseManager) {
        if (extras == null) {
            return null;
        }

        CoursePayment coursePayment = null;

        Lecture lecture = null;
        if (extras.containsKey(Lecture.class.getSimpleName())) {
            lecture = databaseManager.getIngangDaoSession().getLectureDao()
                    .load(extras.getLong(Lecture.class.getSimpleName()));

            if (lecture == null) {
                return null;
            }

            String typedPk = extras.getString(Course.class.getSimpleName());

            DYLegacyLog.e(TAG, "getLectureFromExtras() called!");
            DYLegacyLog.e(TAG, "typedPk=" + typedPk);

            // Non-special lectures get the current user's active payment. SpecialCourse lectures
            // skip this lookup and get no payment.
            if (!lecture.getCourseType().equals(SpecialCourse.class)) {
                coursePayment = new CoursePaymentService(databaseManager).getActiveFrom(
                        lecture,
                        AppSettings.Companion.getSettings(databaseManager.getContext()).getUserId());
            }


            // Lecture 객체에 Course 객체 연결
            CourseService service = null;

            // The lecture's course type picks which of the three services loads the course by
            // typedPk.
            if (lecture.getCourseType().equals(RegularCourse.class)) {
                service = new RegularCourseService(databaseManager);
            } else if (lecture.getCourseType().equals(MiniCourse.class)) {
                service = new MiniCourseService(databaseManager);
            } else if (lecture.getCourseType().equals(SpecialCourse.class)) {
                service = new SpecialCourseService(databaseManager);
            }

            lecture.setTransientCourse(service.get(
                    typedPk
            ));
            // A null payment does not overwrite a transient payment the lecture may already hold.
            if (coursePayment != null) {
                lecture.setTransientCoursePayment(coursePayment);
            }
        }

        return lecture;
    }

    /**
     * Removes a lecture's downloaded videos and their queue rows but leaves the lecture row in
     * place. If the lecture has no queue entry, nothing happens.
     */
    public static void deleteFiles(Lecture lecture, DatabaseManagerIngang databaseManager) {
        DYLegacyLog.e(TAG, "deleteFiles() called!");
        DownloadQueueEntryDao downloadQueueEntryDao = databaseManager.getDaoSession().getDownloadQueueEntryDao();

        DownloadQueueEntry downloadQueueEntry = downloadQueueEntryDao.queryBuilder()
                .where(DownloadQueueEntryDao.Properties.EntityType.eq(Lecture.class.getSimpleName()),
                        DownloadQueueEntryDao.Properties.EntityId.eq(lecture.getEntityId()))
                .limit(1)
                .unique();

        if (downloadQueueEntry != null) {
            DYLegacyLog.e(TAG, downloadQueueEntry.getTitle());

            // DownloadQueueEntry 와는 1:N 관계이므로 BinaryDownloadQueueEntry 테이블을 조회해야 함
            BinaryDownloadQueueEntryDao binaryDownloadQueueEntryDao = databaseManager.getDaoSession().getBinaryDownloadQueueEntryDao();

            List<BinaryDownloadQueueEntry> binaryDownloadQueueEntries = binaryDownloadQueueEntryDao.queryBuilder()
                    .where(BinaryDownloadQueueEntryDao.Properties.DownloadQueueEntryId.eq(downloadQueueEntry.getId()))
                    .list();

            if (binaryDownloadQueueEntries != null) {
                for (BinaryDownloadQueueEntry binaryDownloadQueueEntry : binaryDownloadQueueEntries) {
                    binaryDownloadQueueEntry.deleteLocalFile();                         // 실제 영상 바이너리 삭제
                    binaryDownloadQueueEntryDao.delete(binaryDownloadQueueEntry);       // 삭제된 영상의 BinaryDownloadQueueEntry 엔티티 삭제
                }
            }

            // 삭제된 영상의 DownloadQueueEntry 엔티티 삭제
            databaseManager.getDaoSession().getDownloadQueueEntryDao().delete(downloadQueueEntry);
        }
    }

    /**
     * Lecture에 대해 이용 가능한 결제 내역을 찾아 오프라인 영상의 메타데이터에 반영하는 유틸
     */
    public static void updateDrm(Context context, DatabaseManagerIngang databaseManager, Lecture lecture) {
        DYLegacyLog.e(TAG, "updateDrm() called!!!!!");

        // SpecialCourse lectures skip the payment lookup. syncVideoMetadata then uses whatever
        // transient payment the lecture already holds, or the one-day expiry when it holds none.
        if (lecture.getCourseType().equals(SpecialCourse.class)) {
            syncVideoMetadata(context, lecture, databaseManager);
            return;
        }

        String userId = AppSettings.Companion.getSettings(context).getUserId();

        CoursePayment activePayment = new CoursePaymentService(databaseManager)
                .getActiveFrom(lecture, userId);

        // Without an active payment, this call returns before any video metadata is touched.
        if (activePayment == null) {
            DYLegacyLog.e(TAG, "이용 가능한 결제 내역을 찾을 수 없습니다.");
            return;
        }


        // Must be set before the sync, because syncVideoMetadata reads the payment from this
        // transient field.
        lecture.setTransientCoursePayment(activePayment);
        DYLegacyLog.d(TAG, "lecture.getTransientCoursePayment()=" + lecture.getTransientCoursePayment().getEndDate());
        syncVideoMetadata(context, lecture, databaseManager);
    }

    /**
     * Refreshes the course from the web before updating DRM. The request always goes through
     * RegularCourseService, whatever the lecture's course type, and the fetched course itself is
     * not used.
     */
    public static void updateDrmAsync(Context context, DatabaseManagerIngang databaseManager, Lecture lecture, Set<Disposable> disposables) {
        String userId = AppSettings.Companion.getSettings(context).getUserId();

        new RegularCourseService(databaseManager)
                .fromWeb(lecture.getTypedPk(), userId)
                .subscribe(new SingleObserver<Course>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Adding the Disposable to the caller's set lets the caller dispose the
                        // request.
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(Course course) {
                        updateDrm(context, databaseManager, lecture);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Failures are only reported to Crashlytics. updateDrm is not run, and
                        // nothing is passed back to the caller.
                        FirebaseCrashlytics.getInstance().recordException(throwable);
                    }
                });
    }

    /**
     * True only when a completed queue entry exists and the lecture still resolves a video URI
     * when called with true. A null lecture gives false.
     */
    public static boolean isDownloaded(Lecture lecture, DatabaseManagerIngang databaseManagerIngang) {
        if (lecture == null) {
            return false;
        }

        // The queue entry is matched by the lecture's runtime class simple name and must have a
        // completion date. Any count above zero counts as present.
        boolean hasCompletedDownload = databaseManagerIngang.getDaoSession().getDownloadQueueEntryDao()
                .queryBuilder()
                .where(DownloadQueueEntryDao.Properties.EntityType.eq(lecture.getClass().getSimpleName()),
                        DownloadQueueEntryDao.Properties.EntityId.eq(lecture.getEntityId()),
                        DownloadQueueEntryDao.Properties.CompleteDate.isNotNull())
                .limit(1)
                .count() > 0;

        if (hasCompletedDownload && lecture.getVideoUri(databaseManagerIngang.getContext(), true) != null) {
            return true;
        }

        return false;
    }
}
