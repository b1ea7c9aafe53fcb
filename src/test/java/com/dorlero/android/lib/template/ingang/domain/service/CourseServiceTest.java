/*
 * Checks the course, lecture and payment services against the local backend and the greenDAO
 * database. Each test starts as student1 with the user id and flag written into appSettings.
 * Fetches are Rx Singles that result() drives by turning the main looper until the value or error
 * arrives. Tests then read the stored entities back, often through a fresh DatabaseManagerIngang
 * to show they persisted. Payments are added either to the backend's data (pay) or straight into
 * the database (store), each as a window of days around now.
 */
package com.dorlero.android.lib.template.ingang.domain.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.Parcel;
import android.view.ContextThemeWrapper;

import com.dorlero.android.dorlero.art.AppHost;
import com.dorlero.android.lib.doyacmediaplayer.DorleroVideoException;
import com.dorlero.android.lib.doyacmediaplayer.VideoQuality;
import com.dorlero.android.lib.template.TemplateUtilityFunctions;
import com.dorlero.android.lib.template.domain.DatabaseManager;
import com.dorlero.android.lib.template.domain.entity.DownloadQueueEntry;
import com.dorlero.android.lib.template.domain.service.GenericService;
import com.dorlero.android.lib.template.ingang.R;
import com.dorlero.android.lib.template.ingang.dialog.DownloadVideoQualitySelectDialog;
import com.dorlero.android.lib.template.ingang.domain.DatabaseManagerIngang;
import com.dorlero.android.lib.template.ingang.domain.entity.Course;
import com.dorlero.android.lib.template.ingang.domain.entity.CoursePayment;
import com.dorlero.android.lib.template.ingang.domain.entity.Lecture;
import com.dorlero.android.lib.template.ingang.domain.entity.LectureContainer;
import com.dorlero.android.lib.template.ingang.domain.entity.RegularCourse;
import com.dorlero.android.lib.template.ingang.domain.entity.SpecialCourse;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J26: courses fetched through the app's services from the stand-in, stored with greenDAO and read back. */
@RunWith(RobolectricTestRunner.class)
public class CourseServiceTest {
    /**
     * Every payment and preference in these tests belongs to this user.
     */
    static final String USER = "student1";
    /**
     * Seconds in a day, because payment windows are stored in epoch seconds.
     */
    static final long DAY = 86_400;

    /**
     * Supplies the backend whose data and recorded calls the tests use.
     */
    @Rule public AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private DatabaseManagerIngang db;

    @Before
    public void signedIn() {
        // what AccountManager.login leaves behind for student1
        app.getSharedPreferences("appSettings", Context.MODE_PRIVATE).edit().putString("userId", USER).putInt("userFlag", 0).commit();
        db = new DatabaseManagerIngang(app);
    }

    @Test
    public void specialCourseIsStoredAndReadBackThroughTheJoin() throws Exception {
        // The fetch emits a SpecialCourse and, as a side effect, stores it.
        assertTrue(result(new SpecialCourseService(db).fromWebWithDeviceCheck(1, USER)) instanceof SpecialCourse);
        // The device check sends this device's UUID to the course endpoint.
        assertEquals(TemplateUtilityFunctions.getDeviceUUID(app), host.backend.callsTo("/doyacimpl/rest/course/get.php").get(0).param("deviceId"));

        // A second manager over the same database shows the course was persisted, not just kept in
        // memory.
        DatabaseManagerIngang reopened = new DatabaseManagerIngang(app);
        Course stored = new SpecialCourseService(reopened).get("sc1");
        assertEquals("공부법 무료 특강", stored.getTitle());
        List<LectureContainer> containers = stored.getLectureContainers();
        assertEquals(1, containers.size());
        List<Lecture> lectures = containers.get(0).getLectures();
        assertEquals(2, lectures.size());
        assertEquals("계획 세우기", lectures.get(0).getName());
        assertEquals(5002, lectures.get(1).getNo());
        // The join table maps lecture 5002 back to the container that holds it.
        List<LectureContainer> including = new LectureContainerService(reopened).getLectureIncludedList(lectures.get(1));
        assertEquals(containers.get(0).getId(), including.get(0).getId());
    }

    @Test
    public void regularCourseNeedsAPayment() throws Exception {
        // With no payment the Single ends in DorleroVideoException, and nothing is stored for rc1.
        Object refused = result(new RegularCourseService(db).fromWebWithDeviceCheck(1, USER));
        assertTrue(refused instanceof DorleroVideoException);
        assertEquals("결제가 필요한 서비스입니다. 강의명: 기초 수학 정규과정", ((Throwable) refused).getMessage());
        assertNull(new RegularCourseService(db).get("rc1"));

        // A paid window from yesterday to 30 days ahead, so the payment is active now.
        pay(501, "rc1", -1, 30);
        RegularCourse course = (RegularCourse) result(new RegularCourseService(db).fromWebWithDeviceCheck(1, USER));
        assertEquals(501, course.getCoursePayment().getNo());
        Lecture lecture = new LectureService(db).get(1007L, "ingang");
        // The active payment is also found from a single lecture of the course.
        assertEquals(501, new CoursePaymentService(db).getActiveFrom(lecture, USER).getNo());

        // a week title not taken from the course's own list still gets its number (the second of its container)
        Lecture weekTitle = new Lecture();
        weekTitle.setNo(1004);
        weekTitle.setGroup_chk(1);
        weekTitle.setTransientCourse(new RegularCourseService(db).get("rc1"));
        // Lecture 1004, marked as a week title, is the second of its container even though it is a
        // new object linked only through its transient course.
        assertEquals(2, weekTitle.getWeekTitleOrdinal());

        // a container's hash does not change when its lectures are reset; new containers compare without a session
        LectureContainer container = new RegularCourseService(db).get("rc1").getLectureContainers().get(0);
        int hash = container.hashCode();
        container.resetLectures();
        // resetLectures does not change hashCode.
        assertEquals(hash, container.hashCode());
        assertEquals(new LectureContainer(), new LectureContainer());
        // Two unsaved containers are equal and hash alike, with no DAO session attached.
        assertEquals(new LectureContainer().hashCode(), new LectureContainer().hashCode());
    }

    /** A lecture not saved yet, a week title with its icon, goes through a parcel whole. */
    @Test
    public void unsavedLectureGoesThroughAParcel() {
        Lecture lecture = new Lecture();
        lecture.setNo(1004);
        lecture.setGroup_chk(1);
        lecture.setIconUrl("/files/course/rc1/week.png");
        lecture.setHasError(true);
        lecture.setMovieServer("http://m1.example");
        Parcel parcel = Parcel.obtain();
        lecture.writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts where writing began.
        parcel.setDataPosition(0);
        Lecture copy = Lecture.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // A lecture never saved keeps a null id after the round trip.
        assertNull(copy.getId());
        assertEquals(1004, copy.getNo());
        assertTrue(copy.isWeekTitle());
        assertEquals("/files/course/rc1/week.png", copy.getIconUrl());
        assertTrue(copy.getHasError());
        assertEquals("http://m1.example", copy.getMovieServer());
    }

    /** A fetch its subscriber disposes while it runs is cancelled; the cancelled call's failure reaches no one, not RxJava's global handler. */
    @Test
    public void disposedFetchesLeaveNoUndeliverableError() throws Exception {
        List<Throwable> undeliverable = new CopyOnWriteArrayList<>();
        // Collects any error RxJava would route to its global handler; reset() in finally restores
        // the default for later tests.
        RxJavaPlugins.setErrorHandler(undeliverable::add);
        try {
            List<Single<?>> fetches = new ArrayList<>();
            fetches.add(new CoursePaymentService(db).listAfterSynchronizing(USER));
            fetches.add(new CoursePaymentService(db).fromWeb(501));
            fetches.add(new LectureService(db).fromWeb(1002L, "ingang"));
            // Each fetch is subscribed and disposed at once, while its request is still in flight.
            for (Single<?> fetch : fetches) fetch.subscribe(value -> {}, error -> {}).dispose();
            // the download size sheet's request, answered by a page that is no JSON, dropped when its screen goes
            Set<Disposable> sheet = new HashSet<>();
            // The dialog's download step is overridden to do nothing; its request goes to a path
            // answered by a page that is not JSON.
            new DownloadVideoQualitySelectDialog(new ContextThemeWrapper(app, R.style.AppTheme), sheet, app.getString(R.string.domain) + "/nothing") {
                @Override
                protected void startDownloadActivity(Context context, VideoQuality quality) {
                }
            }.show();
            // The dialog adds its subscriptions to this set, and disposing them here drops the
            // request.
            for (Disposable disposable : sheet) disposable.dispose();
            // About 2 seconds of turning the looper lets the cancelled calls fail in the
            // background before the check.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(List.of(), undeliverable);
        } finally {
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void unregisteredDeviceReachesTheCallerAsRetCode92() throws Exception {
        // Listing this device as refused makes the backend's device check fail.
        host.backend.data().getAsJsonArray("refusedDeviceIds").add(TemplateUtilityFunctions.getDeviceUUID(app));
        Object refused = result(new SpecialCourseService(db).fromWebWithDeviceCheck(1, USER));
        // The refusal arrives as LoadCallbackException with code 92 and the server's message, and
        // the course is not stored.
        assertEquals(92, ((GenericService.LoadCallbackException) refused).getErrorCode());
        assertEquals("등록되지 않은 기기입니다. 기기를 초기화한 후 다시 시도해주세요.", ((Throwable) refused).getMessage());
        assertNull(new SpecialCourseService(db).get("sc1"));
    }

    /** A payment the server moved to another course takes its old course along, unless another payment still covers it. */
    @Test
    public void movedPaymentRemovesTheOldCourseOnlyWhenNothingElseCoversIt() throws Exception {
        // Two payments cover rc1, ending 30 and 60 days ahead.
        JsonObject first = pay(501, "rc1", -1, 30), second = pay(502, "rc1", -1, 60);
        // Synchronizing stores both, and rc1 with them.
        assertEquals(2, ((List<?>) result(new CoursePaymentService(db).listAfterSynchronizing(USER))).size());
        assertNotNull(new RegularCourseService(db).get("rc1"));

        // The JsonObject is the same instance held in the backend's data, so this edit changes
        // what the server returns.
        second.addProperty("typedPk", "rc2");
        result(new RegularCourseService(db).fromWebWithDeviceCheck(2, USER));
        // Payment 501 still covers rc1, so rc1 is kept.
        assertNotNull(new RegularCourseService(db).get("rc1"));

        first.addProperty("typedPk", "rc2");
        // After 502 is removed and 501 is moved, nothing covers rc1; the course and its lecture
        // 1002 are deleted, and rc2 is stored.
        host.backend.data().getAsJsonArray("payments").remove(second);
        result(new RegularCourseService(db).fromWebWithDeviceCheck(2, USER));
        assertNull(new RegularCourseService(db).get("rc1"));
        assertNull(new LectureService(db).get(1002L, "ingang"));
        assertNotNull(new RegularCourseService(db).get("rc2"));
    }

    @Test
    public void getActiveFromSkipsExpiredPaymentsButNotPausedOnes() {
        CoursePaymentService payments = new CoursePaymentService(db);
        RegularCourse course = new RegularCourse();
        course.setNo(1);
        // A window from 60 days ago to yesterday has expired, so no payment is active.
        store(601, -60, -1);
        assertNull(payments.getActiveFrom(course, USER));
        // A window that starts in 10 days is returned, but as paused.
        store(602, 10, 40);
        CoursePayment paused = payments.getActiveFrom(course, USER);
        assertEquals(602, paused.getNo());
        assertTrue(paused.isPaused());
        // With 603 running from yesterday to 90 days ahead, it is returned instead of the paused
        // 602.
        store(603, -1, 90);
        CoursePayment active = payments.getActiveFrom(course, USER);
        assertEquals(603, active.getNo());
        assertFalse(active.isPaused());
        assertFalse("no start day (0) is not paused", new CoursePayment().isPaused());
        // Payments are matched by user, so another user finds none.
        assertNull(payments.getActiveFrom(course, "student2"));
    }

    /** The download queue's schema and the courses' schema share dorlero.db; opening one must not drop the other's tables. */
    @Test
    public void theTwoSchemasDoNotWipeEachOther() {
        DownloadQueueEntry entry = new DownloadQueueEntry();
        entry.setEntityType("RegularCourse");
        entry.setEntityId(1L);
        entry.setEnqueuedDate(new Date());
        // Writes a download-queue row through the general schema, then a payment through the
        // course schema.
        db.getDaoSession().insert(entry);
        store(601, -1, 30);
        db.close();

        // Opening the general manager alone must leave the course tables in place; the counts of 1
        // and 1 show neither table was dropped.
        new DatabaseManager(app).close();
        DatabaseManagerIngang reopened = new DatabaseManagerIngang(app);
        assertEquals(1, reopened.getDaoSession().getDownloadQueueEntryDao().count());
        assertEquals(1, reopened.getIngangDaoSession().getCoursePaymentDao().count());
    }

    /** Stores a paid rc1 payment of student1 as the sync would, running from/to the given days from now. */
    private void store(long no, long fromDays, long toDays) {
        CoursePayment payment = new CoursePayment();
        payment.setNo(no);
        payment.setUserid(USER);
        payment.setTypedPk("rc1");
        payment.setPaid(true);
        // Epoch seconds offset by whole days; for example, fromDays -1 gives now minus 86,400.
        payment.setS_day((int) (System.currentTimeMillis() / 1000 + fromDays * DAY));
        payment.setE_day((int) (System.currentTimeMillis() / 1000 + toDays * DAY));
        // insertOrReplace lets a test store the same number again without failing.
        db.getIngangDaoSession().insertOrReplace(payment);
    }

    /** Adds a paid payment of student1 to the server's record, running from/to the given days from now. */
    JsonObject pay(long no, String typedPk, long fromDays, long toDays) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject payment = new JsonObject();
        payment.addProperty("no", no);
        payment.addProperty("userid", USER);
        payment.addProperty("typedPk", typedPk);
        payment.addProperty("money_yn", "y");
        // Days become epoch seconds in the server's record, the same form that store() writes
        // locally.
        payment.addProperty("s_day", now + fromDays * DAY);
        payment.addProperty("e_day", now + toDays * DAY);
        host.backend.data().getAsJsonArray("payments").add(payment);
        return payment;
    }

    /** Runs a Single of the app while the main looper turns, as Android would; its value, or its error. */
    static Object result(Single<?> single) throws InterruptedException {
        TestObserver<?> observer = single.test();
        // At most 100 rounds of 100 ms, about 10 s, turning the looper between waits so that
        // main-thread work can finish.
        for (int i = 0; i < 100 && !observer.awaitTerminalEvent(100, TimeUnit.MILLISECONDS); i++) shadowOf(Looper.getMainLooper()).idle();
        // Returns the first error if there is one; otherwise the first emitted value.
        return observer.errorCount() > 0 ? observer.errors().get(0) : observer.values().get(0);
    }
}
