/*
 * Static helpers that link courses to their payments, remove a course together with its downloads,
 * and start a whole-course download. A payment's typedPk decides the course class through
 * Course.getCourseType. Only RegularCourse and MiniCourse get a service, both for local lookup and
 * for web lookup. Removal uses the app DaoSession for download queue rows and the ingang
 * DaoSession for course, container and lecture rows. At each level, local files and child rows are
 * deleted before their parent row.
 */
package com.dorlero.android.lib.template.ingang.domain.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dorlero.android.lib.doyacmediaplayer.VideoQuality;
import com.dorlero.android.lib.template.domain.entity.BinaryDownloadQueueEntry;
import com.dorlero.android.lib.template.domain.entity.BinaryDownloadQueueEntryDao;
import com.dorlero.android.lib.template.domain.entity.DaoSession;
import com.dorlero.android.lib.template.domain.entity.DownloadQueueEntry;
import com.dorlero.android.lib.template.domain.entity.DownloadQueueEntryDao;
import com.dorlero.android.lib.template.ingang.R;
import com.dorlero.android.lib.template.ingang.activity.DownloadManagerIngangActivity;
import com.dorlero.android.lib.template.ingang.dialog.DownloadVideoQualitySelectDialog;
import com.dorlero.android.lib.template.ingang.domain.DatabaseManagerIngang;
import com.dorlero.android.lib.template.ingang.domain.entity.Course;
import com.dorlero.android.lib.template.ingang.domain.entity.CoursePayment;
import com.dorlero.android.lib.template.ingang.domain.entity.CoursePaymentDao;
import com.dorlero.android.lib.template.ingang.domain.entity.Lecture;
import com.dorlero.android.lib.template.ingang.domain.entity.LectureContainer;
import com.dorlero.android.lib.template.ingang.domain.entity.MiniCourse;
import com.dorlero.android.lib.template.ingang.domain.entity.RegularCourse;
import com.dorlero.android.lib.template.ingang.domain.service.CourseService;
import com.dorlero.android.lib.template.ingang.domain.service.MiniCourseService;
import com.dorlero.android.lib.template.ingang.domain.service.RegularCourseService;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.Set;

public class CourseUtility {
    private static final String TAG = "CourseUtility";

    /**
     * True when at least one CoursePayment row carries the course's typedPk. Rows are counted
     * rather than loaded.
     */
    public static boolean hasInvolvedPayment(Course course, DatabaseManagerIngang databaseManagerIngang) {
        return databaseManagerIngang.getIngangDaoSession()
                .getCoursePaymentDao()
                .queryBuilder()
                .where(CoursePaymentDao.Properties.TypedPk.eq(course.getTypedPk()))
                .count() > 0;
    }

    /**
     * CoursePayment 객체에 연관된 Course를 불러오는 유틸
     */
    public static Course getCourseByPayment(CoursePayment coursePayment, DatabaseManagerIngang databaseManager) {
        // The typedPk alone decides the course class. An unknown typedPk yields null here, and the
        // method then returns null.
        Class clazz = Course.getCourseType(coursePayment.getTypedPk());

        if (clazz == null) {
            return null;
        }

        // Stays null for any class other than RegularCourse or MiniCourse, and that case also ends
        // in a null result.
        CourseService courseService = null;

        if (clazz.equals(RegularCourse.class)) {
            courseService = new RegularCourseService(databaseManager);
        } else if (clazz.equals(MiniCourse.class)) {
            courseService = new MiniCourseService(databaseManager);
        }

        if (courseService != null) {
            Course course = courseService.get(coursePayment.getTypedPk());

            if (course != null) {
                // The payment is attached to the loaded course so callers receive course and
                // payment together. Only these two subclasses accept it.
                if (course instanceof RegularCourse) {
                    ((RegularCourse) course).setCoursePayment(coursePayment);
                } else if (course instanceof MiniCourse) {
                    ((MiniCourse) course).setCoursePayment(coursePayment);
                }

                return course;
            }
        }

        return null;
    }

    public static Single<? extends Course> getCourseByPaymentFromWeb(CoursePayment coursePayment, DatabaseManagerIngang databaseManager) {
        Class clazz = Course.getCourseType(coursePayment.getTypedPk());

        // Errors are delivered through the Single rather than as null. Subscribers see an
        // IllegalArgumentException for an unknown typedPk or for an unsupported course class.
        if (clazz == null) {
            return Single.error(new IllegalArgumentException("올바르지 않은 CoursePayment 객체입니다."));
        }

        CourseService courseService = null;

        if (clazz.equals(RegularCourse.class)) {
            courseService = new RegularCourseService(databaseManager);
        } else if (clazz.equals(MiniCourse.class)) {
            courseService = new MiniCourseService(databaseManager);
        }

        if (courseService != null) {
            return courseService.fromWeb(coursePayment.getTypedPk(), coursePayment.getUserId(), false);
        }

        return Single.error(new IllegalArgumentException("올바르지 않은 CoursePayment 객체입니다."));
    }

    /**
     * Deletes a course and everything downloaded for it. The course's own queue entry is looked up
     * by the course's runtime class simple name, while the lecture entries below are looked up by
     * Lecture's simple name.
     */
    public static void remove(Course course, DatabaseManagerIngang databaseManager) {
        DaoSession appDaoSession = databaseManager.getDaoSession();

        DownloadQueueEntryDao downloadQueueEntryDao = appDaoSession.getDownloadQueueEntryDao();
        BinaryDownloadQueueEntryDao binaryDownloadQueueEntryDao = appDaoSession.getBinaryDownloadQueueEntryDao();

        // DownloadQueueEntry 제거
        DownloadQueueEntry downloadQueueEntry = downloadQueueEntryDao.queryBuilder()
                .where(DownloadQueueEntryDao.Properties.EntityType.eq(course.getClass().getSimpleName()),
                        DownloadQueueEntryDao.Properties.EntityId.eq(course.getEntityId()))
                .limit(1)
                .unique();

        if (downloadQueueEntry != null) {
            // BinaryDownloadQueueEntry 제거
            List<BinaryDownloadQueueEntry> binaryDownloadQueueEntries = binaryDownloadQueueEntryDao.queryBuilder()
                    .where(BinaryDownloadQueueEntryDao.Properties.DownloadQueueEntryId.eq(downloadQueueEntry.getId()))
                    .list();

            // Each binary's local file is removed through its entity before that row is deleted.
            // The parent queue entry is deleted last, once its children are gone.
            if (binaryDownloadQueueEntries != null) {
                for (BinaryDownloadQueueEntry binaryDownloadQueueEntry : binaryDownloadQueueEntries) {
                    binaryDownloadQueueEntry.deleteLocalFile();
                    binaryDownloadQueueEntryDao.delete(binaryDownloadQueueEntry);
                }
            }

            appDaoSession.delete(downloadQueueEntry);
        }

        List<LectureContainer> lectureContainers = course.getLectureContainers();

        // With no containers, the course row is deleted straight away and no lecture is visited.
        if (lectureContainers == null) {
            databaseManager.getIngangDaoSession().delete(course);
            return;
        }

        for (LectureContainer lectureContainer : lectureContainers) {
            List<Lecture> lectures = lectureContainer.getLectures();

            // Each lecture is deleted on its own, together with its queue entry and files, before
            // its container row is deleted.
            if (lectures != null && !lectures.isEmpty()) {
                for (Lecture lecture : lectures) {
                    // DownloadQueueEntry 제거
                    DownloadQueueEntry lectureDownloadQueueEntry = downloadQueueEntryDao.queryBuilder()
                            .where(DownloadQueueEntryDao.Properties.EntityType.eq(Lecture.class.getSimpleName()),
                                    DownloadQueueEntryDao.Properties.EntityId.eq(lecture.getEntityId()))
                            .limit(1)
                            .unique();

                    if (lectureDownloadQueueEntry != null) {
                        // BinaryDownloadQueueEntry 제거
                        List<BinaryDownloadQueueEntry> binaryDownloadQueueEntries = binaryDownloadQueueEntryDao.queryBuilder()
                                .where(BinaryDownloadQueueEntryDao.Properties.DownloadQueueEntryId.eq(lectureDownloadQueueEntry.getId()))
                                .list();

                        if (binaryDownloadQueueEntries != null) {
                            for (BinaryDownloadQueueEntry binaryDownloadQueueEntry : binaryDownloadQueueEntries) {
                                binaryDownloadQueueEntry.deleteLocalFile();
                                binaryDownloadQueueEntryDao.delete(binaryDownloadQueueEntry);
                            }
                        }

                        appDaoSession.delete(lectureDownloadQueueEntry);
                    }

                    // The lecture row is deleted whether or not the lecture had a download queue
                    // entry.
                    databaseManager.getIngangDaoSession().delete(lecture);
                }

                databaseManager.getIngangDaoSession().delete(lectureContainer);
            }

        }

        // The course row is deleted last, after every container and lecture row reached through
        // it.
        databaseManager.getIngangDaoSession().delete(course);
    }

    /**
     * Opens the quality selection dialog for downloading a whole course. The dialog receives a
     * size endpoint built from the domain string and the course's typedPk. It also receives the
     * caller's disposables set, so the caller can dispose the dialog's requests.
     */
    public static void handleDownloadAllRequest(Activity activity, Course course, Set<Disposable> disposables) {
        StringBuilder stringBuilder = new StringBuilder(activity.getString(R.string.domain));
        stringBuilder.append("/mer/api/course/calculateDownloadSize/")
                .append(course.getTypedPk());

        DownloadVideoQualitySelectDialog downloadVideoQualitySelectDialog =
                new DownloadVideoQualitySelectDialog(activity, disposables, stringBuilder.toString()) {
                    @Override
                    protected void startDownloadActivity(Context context, VideoQuality videoQuality) {
                        Intent downloadActivityIntent = new Intent(context, DownloadManagerIngangActivity.class);
                        downloadActivityIntent.setData(Uri.parse(context.getString(R.string.applink_scheme) + "://download?typedPk=" + course.getTypedPk()
                                + "&videoQuality=" + videoQuality.ordinal()));
                        context.startActivity(downloadActivityIntent);
                    }
                };

        downloadVideoQualitySelectDialog.show();
    }
}
