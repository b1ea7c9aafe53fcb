/*
 * Drives the app's download flow under Robolectric. Each test opens DownloadManagerIngangActivity,
 * either through a download deep link or plainly, and then polls with settle. Settle runs the main
 * looper and gives network threads real time until the app's database or screen reaches the state
 * the test expects. Tests then check files on disk, rows read through DatabaseManagerIngang,
 * toasts, dialogs and the calls recorded by host.backend. setUp logs the user in before every
 * test, and most tests call onWifi before opening a link, since on Robolectric's default mobile
 * network the Wi-Fi-only rule refuses the download. Backend answers are changed per test through
 * host.backend.on and host.backend.data(), and the helpers at the end walk view trees by text or
 * id.
 */
package com.dorlero.android.lib.template.ingang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlero.android.dorlero.art.AppHost;
import com.dorlero.android.lib.doyacmediaplayer.DorleroVideoMetadata;
import com.dorlero.android.lib.doyacmediaplayer.VideoCrypto;
import com.dorlero.android.lib.template.TemplateUtilityFunctions;
import com.dorlero.android.lib.template.domain.entity.BinaryDownloadQueueEntry;
import com.dorlero.android.lib.template.domain.entity.DownloadQueueEntry;
import com.dorlero.android.lib.template.downloader.DownloadService;
import com.dorlero.android.lib.template.ingang.R;
import com.dorlero.android.lib.template.ingang.domain.DatabaseManagerIngang;
import com.dorlero.android.lib.template.ingang.downloader.DownloadServiceIngang;
import com.dorlero.android.lib.template.utils.AccountManager;
import com.dorlero.libdoyacutils.UtilityFunctions;
import com.dorlero.libdoyacutils.security.AESCryptor;
import com.dorlero.stub.backend.BackendStub;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Issue 6, downloads (J16-J20), through the app's own download deep link, download service, download box
 * and course details, against the backend stand-in, as a logged-in user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class DownloadJobsTest {
    /**
     * Deep link for lecture 5001 of typedPk sc1; its video is served at /vod/sc1/5001.mp4, the
     * path the tests count fetches of and ask the MD5 of.
     */
    private static final String SPECIAL_LECTURE = "dorlero://download?typedPk=sc1&no=5001";
    /**
     * One day in seconds, because payment fields s_day and e_day and the tests' now are epoch
     * seconds; for example now + 30 * DAY lies thirty days ahead.
     */
    private static final long DAY = 24 * 3600;

    /**
     * Gives each test host.backend, whose data(), on() routes and callsTo() record are what the
     * tests change and inspect.
     */
    @Rule public AppHost host = new AppHost();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every test runs as the logged-in user, since download links, payments and reports are
        // all checked against that user.
        logIn();
    }

    /**
     * J16/J17: a free special lecture ends as a verified .dv file with this device's header. J19/J18: the box lists
     * it done and its course; the finished row plays the lecture; hiding the finished rows empties the queue page.
     */
    @Test
    public void specialLectureDownloadEndsVerifiedOnDisk() throws Exception {
        // Must come before open, or the Wi-Fi-only rule refuses the link before anything is
        // queued.
        onWifi();
        ActivityController<DownloadManagerIngangActivity> box = open(SPECIAL_LECTURE);
        // Polls the queue entry in the database until its complete date is set, for up to twenty
        // seconds.
        settle(() -> done("Lecture", 5001), 20);

        BinaryDownloadQueueEntry video = video(entry("Lecture", 5001));
        File file = new File(video.getDestination());
        assertTrue(file.getName().endsWith(".dv"));
        assertTrue(video.isMd5Checked());
        // Hashes the file from offset 0x1000, leaving out the header, and compares it with the MD5
        // the backend gives for the plain video path, so the body on disk must equal the served
        // video byte for byte.
        assertEquals(serverMd5("/vod/sc1/5001.mp4"), UtilityFunctions.MD5.calculateMD5(file, 0x1000L));
        // Reads the header with this device's UUID, which is how the test ties the file's header
        // to this device.
        DorleroVideoMetadata metadata = VideoCrypto.extractMetadata(file, TemplateUtilityFunctions.getDeviceUUID(app));
        assertEquals(5001, metadata.getVideoId());
        assertEquals("sc1", metadata.getTypedPk());
        // The user id is read through Gson's JSON tree of the metadata, by its field name userId,
        // rather than through a getter.
        assertEquals("student1", new Gson().toJsonTree(metadata).getAsJsonObject().get("userId").getAsString());
        assertEquals(new GregorianCalendar(2100, Calendar.DECEMBER, 31).getTime(), metadata.getExpiry());
        // Reports must be exactly a start followed by a complete, in that order, with no failure
        // report in between.
        assertEquals(List.of("start", "complete"), reportedActions());
        box.pause().stop().destroy();

        // the download notification opens the box on its queue page
        DownloadManagerIngangActivity queue = Robolectric.buildActivity(DownloadManagerIngangActivity.class,
                new Intent(app, DownloadManagerIngangActivity.class).putExtra(DownloadManagerIngangActivity.EXTRA_KEY_PAGE, 1)).setup().get();
        settle(() -> texts(queue).contains("다운로드 완료"), 5);
        assertTrue(texts(queue).contains("계획 세우기"));
        // The first row wrapper is the finished lecture; clicking it should start the player with
        // the lecture's entity id under the extra key Lecture.
        queue.findViewById(R.id.download_queue_item_wrapper).performClick();
        Intent play = nextStartedActivity();
        assertEquals(FullscreenPlayerIngangActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(entry("Lecture", 5001).getEntityId(), play.getSerializableExtra("Lecture"));
        // The menu item hides finished rows, and with the only row finished the queue page then
        // shows its empty view.
        shadowOf(queue).clickMenuItem(R.id.action_hide_all_download_complete);
        settle(() -> queue.findViewById(R.id.download_queue_no_items).getVisibility() == View.VISIBLE, 5);

        // The downloaded course list page lists the course the lecture belongs to.
        queue.mViewPager.setCurrentItem(DownloadManagerIngangActivity.PAGE_NUMBER_DOWNLOADED_COURSE_LIST);
        settle(() -> texts(queue).contains("무료 특강"), 5);
        assertTrue(texts(queue).contains("공부법 무료 특강"));
    }

    /** J16: a regular course's lecture without a payment, and any lecture on a device the server refuses, are refused before anything is queued. */
    @Test
    public void unpaidLectureAndRefusedDeviceAreRefused() throws Exception {
        onWifi();
        // No payment is added for rc1, so the server has nothing that lets lecture 1002 download.
        open("dorlero://download?typedPk=rc1&no=1002");
        settle(() -> ShadowToast.showedToast("결제가 필요한 서비스입니다. 강의명: 기초 수학 정규과정"), 10);
        assertNull(entry("Lecture", 1002));

        // Adding this device's UUID to the backend's refusedDeviceIds makes the server refuse the
        // device for every lecture, even the free one.
        host.backend.data().getAsJsonArray("refusedDeviceIds").add(TemplateUtilityFunctions.getDeviceUUID(app));
        open(SPECIAL_LECTURE);
        settle(() -> ShadowToast.showedToast("등록되지 않은 기기입니다. 기기를 초기화한 후 다시 시도해주세요."), 10);
        assertNull(entry("Lecture", 5001));
        // No fetch of either video and no report at all shows the refusals happen before the
        // download starts, not after.
        assertTrue(host.backend.callsTo("/vod/rc1/1002.mp4").isEmpty());
        assertTrue(host.backend.callsTo("/vod/sc1/5001.mp4").isEmpty());
        assertTrue(reportedActions().isEmpty());
    }

    /** J17: a file whose MD5 differs from the server's is deleted and its download fails. */
    @Test
    public void wrongServerMd5FailsAndDeletesTheFile() throws Exception {
        onWifi();
        // The MD5 route answers a fixed hash unlike the file's, so the check after the download
        // must fail.
        host.backend.on("/mer/api/vod/md5", call -> "0123456789abcdef0123456789abcdef");
        open(SPECIAL_LECTURE);
        settle(() -> ShadowToast.showedToast("다운로드가 정상적으로 완료되지 않았습니다."), 20);

        // The video was fetched, so the failure comes from the check after the download and not
        // from a refusal before it.
        assertFalse(host.backend.callsTo("/vod/sc1/5001.mp4").isEmpty());
        assertFalse(done("Lecture", 5001));
        // Counts .dv files under the course's download directory, walking any subdirectories; zero
        // means the failed file was deleted.
        assertEquals(0, dvFiles(downloads("sc1")));
    }

    /**
     * J17: an MD5 endpoint that answers an error fails the download as unverified, not as a file that differs from the
     * server's; one that does not answer in time fails it too, and the queue does not wait on it.
     */
    @Test
    public void md5ErrorsFailTheDownload() throws Exception {
        onWifi();
        host.backend.on("/mer/api/vod/md5", call -> { call.status = 500; return "error"; });
        open(SPECIAL_LECTURE);
        settle(() -> ShadowToast.showedToast("다운로드 파일을 검증할 수 없습니다. (500)"), 20);
        assertFalse(done("Lecture", 5001));
        assertFalse(ShadowToast.showedToast("다운로드가 정상적으로 완료되지 않았습니다."));

        // The route now sleeps twelve seconds before answering; settle allows thirty, and either
        // timeout text passes.
        host.backend.on("/mer/api/vod/md5", call -> { Thread.sleep(12_000); return "null"; });
        open(SPECIAL_LECTURE);
        settle(() -> ShadowToast.showedToast("timeout") || ShadowToast.showedToast("Read timed out"), 30);
        assertFalse(done("Lecture", 5001));
    }

    /** J17: a movie server's error page fails the download (reported to the server as a failure, not a completion), as do a report server's page that is no JSON and its silence. */
    @Test
    public void errorPagesFailTheDownload() throws Exception {
        onWifi();
        // The video route answers an HTML error page with status 500 in place of the video bytes.
        host.backend.on("/vod/sc1/5001.mp4", call -> { call.status = 500; call.contentType = "text/html"; return "<html>error</html>"; });
        open(SPECIAL_LECTURE);
        // Both the failure toast with the status and a failure report must appear before settle
        // stops.
        settle(() -> ShadowToast.showedToast("다운로드에 실패했습니다. (500)") && reportedActions().contains("failure"), 20);
        assertFalse(done("Lecture", 5001));
        assertFalse(reportedActions().contains("complete"));

        // The report route now answers HTML with the default status, so its answer cannot be read
        // as JSON.
        host.backend.on("/mer/api/vod/downloadReport", call -> { call.contentType = "text/html"; return "<html>error</html>"; });
        open(SPECIAL_LECTURE);
        settle(() -> ShadowToast.showedToast("다운로드 권한을 확인할 수 없습니다."), 20);

        // a start report that gets no answer in time fails the download too
        host.backend.on("/mer/api/vod/downloadReport", call -> { Thread.sleep(12_000); return "{\"resultCode\": \"101\"}"; });
        open(SPECIAL_LECTURE);
        settle(() -> ShadowToast.showedToast("timeout") || ShadowToast.showedToast("Read timed out"), 30);
    }

    /** J17: on mobile data the Wi-Fi-only rule stops the download and opens the settings; allowing mobile data lets it run. */
    @Test
    public void wifiOnlyRuleStopsDownloadsOnMobileData() throws Exception {
        // No onWifi here, so the device stays on Robolectric's mobile network.
        open(SPECIAL_LECTURE);
        settle(() -> ShadowToast.showedToast("와이파이가 아닌 경우 다운로드가 허용되어 있지 않습니다. 와이파이를 사용하거나 다운로드 설정을 변경해주세요."), 10);
        assertNull(entry("Lecture", 5001));
        // the refused start asked for no foreground service, which it would then never have put in the foreground
        // (Robolectric lists the box's bind among the started services)
        assertNotNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(host.backend.callsTo("/vod/sc1/5001.mp4").isEmpty());
        // Started activities are popped in order until one whose data is the settings link; a null
        // ends the loop and fails the assertion after it.
        Intent settings = nextStartedActivity();
        while (settings != null && !"dorlero://setting".equals(String.valueOf(settings.getData()))) settings = nextStartedActivity();
        assertNotNull("settings opened", settings);

        // commit writes the preference synchronously, so the next open already sees allowStreaming
        // set to true.
        app.getSharedPreferences("appSettings", Context.MODE_PRIVATE).edit().putBoolean("allowStreaming", true).commit();
        open(SPECIAL_LECTURE);
        settle(() -> done("Lecture", 5001), 20);
    }

    /** J17: an interrupted download resumes from its partial file (Range from the bytes it holds) when the user resumes it in the box. */
    @Test
    public void resumesFromPartialFile() throws Exception {
        onWifi();
        ActivityController<DownloadManagerIngangActivity> box = open(SPECIAL_LECTURE);
        settle(() -> done("Lecture", 5001), 20);
        box.pause().stop().destroy();

        // what a download cut off half way leaves: the header and half of the body, its rows unfinished
        BinaryDownloadQueueEntry video = video(entry("Lecture", 5001));
        File file = new File(video.getDestination());
        // Body length halved, header kept; for example a file of 0x1000 + 1000 bytes gives half =
        // 500 and is cut to 0x1000 + 500 bytes.
        long half = (file.length() - 0x1000) / 2;
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) { raf.setLength(0x1000 + half); }
        DatabaseManagerIngang db = new DatabaseManagerIngang(app);
        // Both the binary row and its queue row lose their completion, and MD5_CHECKED is cleared,
        // so the app treats the lecture as an unfinished download.
        db.getDaoSession().getDatabase().execSQL("UPDATE BINARY_DOWNLOAD_QUEUE_ENTRY SET COMPLETE_DATE = NULL, MD5_CHECKED = 0 WHERE _id = ?", new Object[]{video.getId()});
        db.getDaoSession().getDatabase().execSQL("UPDATE DOWNLOAD_QUEUE_ENTRY SET COMPLETE_DATE = NULL WHERE _id = ?", new Object[]{video.getDownloadQueueEntryId()});
        // Closed before the box opens so the test holds no database handle while the app works.
        db.close();

        Intent notificationTap = new Intent(app, DownloadManagerIngangActivity.class).putExtra(DownloadManagerIngangActivity.EXTRA_KEY_PAGE, 1);
        Robolectric.buildActivity(DownloadManagerIngangActivity.class, notificationTap).setup();
        // The box finds the unfinished row and asks whether to resume; clicking the resume button
        // starts it again.
        settle(() -> dialogWith("다운로드 이어받기") != null, 5);
        click(dialogWith("다운로드 이어받기"), "이어받기");
        settle(() -> done("Lecture", 5001), 20);

        List<BackendStub.Call> videoCalls = host.backend.callsTo("/vod/sc1/5001.mp4");
        // The last request's Range counts body bytes only, not the header; with half = 500 it must
        // read bytes=500-.
        assertEquals("bytes=" + half + "-", videoCalls.get(videoCalls.size() - 1).headers.get("range"));
        // After resuming, the body must still hash to the server's MD5 and the header must still
        // decode, so the partial file was extended and not appended to wrongly.
        assertEquals(serverMd5("/vod/sc1/5001.mp4"), UtilityFunctions.MD5.calculateMD5(file, 0x1000L));
        assertEquals(5001, VideoCrypto.extractMetadata(file, TemplateUtilityFunctions.getDeviceUUID(app)).getVideoId());

        // a download cut off inside the header starts over: the whole body, into a new file
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) { raf.setLength(100); }
        db = new DatabaseManagerIngang(app);
        db.getDaoSession().getDatabase().execSQL("UPDATE BINARY_DOWNLOAD_QUEUE_ENTRY SET COMPLETE_DATE = NULL, MD5_CHECKED = 0 WHERE _id = ?", new Object[]{video.getId()});
        db.getDaoSession().getDatabase().execSQL("UPDATE DOWNLOAD_QUEUE_ENTRY SET COMPLETE_DATE = NULL WHERE _id = ?", new Object[]{video.getDownloadQueueEntryId()});
        db.close();
        Robolectric.buildActivity(DownloadManagerIngangActivity.class, notificationTap).setup();
        settle(() -> dialogWith("다운로드 이어받기") != null, 5);
        click(dialogWith("다운로드 이어받기"), "이어받기");
        settle(() -> done("Lecture", 5001), 20);
        videoCalls = host.backend.callsTo("/vod/sc1/5001.mp4");
        assertNull(videoCalls.get(videoCalls.size() - 1).headers.get("range"));
        assertEquals(serverMd5("/vod/sc1/5001.mp4"), UtilityFunctions.MD5.calculateMD5(file, 0x1000L));
        assertEquals(5001, VideoCrypto.extractMetadata(file, TemplateUtilityFunctions.getDeviceUUID(app)).getVideoId());
    }

    /** J19: cancelling a queued lecture while another one downloads keeps the service in the foreground. */
    @Test
    public void cancellingAQueuedLectureKeepsTheRunningDownloadInTheForeground() throws Exception {
        onWifi();
        open(SPECIAL_LECTURE);
        open("dorlero://download?typedPk=sc1&no=5002");
        settle(() -> done("Lecture", 5001) && done("Lecture", 5002), 30);

        // both downloads unfinished again; the first one's file is fetched anew, slowly
        DatabaseManagerIngang db = new DatabaseManagerIngang(app);
        // No WHERE clause, so every binary row and every queue row is reset, which covers both
        // lectures.
        db.getDaoSession().getDatabase().execSQL("UPDATE BINARY_DOWNLOAD_QUEUE_ENTRY SET COMPLETE_DATE = NULL, MD5_CHECKED = 0");
        db.getDaoSession().getDatabase().execSQL("UPDATE DOWNLOAD_QUEUE_ENTRY SET COMPLETE_DATE = NULL");
        db.close();
        // Only lecture 5001's file is deleted, so it must be fetched again, while 5002's file
        // stays on disk.
        new File(video(entry("Lecture", 5001)).getDestination()).delete();
        // The video route now waits three seconds and sends an empty body, holding lecture 5001's
        // download open while lecture 5002 is cancelled.
        host.backend.on("/vod/sc1/5001.mp4", call -> { Thread.sleep(3000); return new byte[0]; });
        // The fetch count before resuming, so the settle below detects the new fetch of lecture
        // 5001.
        int fetches = host.backend.callsTo("/vod/sc1/5001.mp4").size();
        Robolectric.buildActivity(DownloadManagerIngangActivity.class,
                new Intent(app, DownloadManagerIngangActivity.class).putExtra(DownloadManagerIngangActivity.EXTRA_KEY_PAGE, 1)).setup();
        settle(() -> dialogWith("다운로드 이어받기") != null, 5);
        click(dialogWith("다운로드 이어받기"), "이어받기");
        settle(() -> host.backend.callsTo("/vod/sc1/5001.mp4").size() > fetches, 10);

        // A one-slot array lets the anonymous connection store the service, since a local it
        // captures must be effectively final.
        DownloadService[] service = new DownloadService[1];
        app.bindService(new Intent(app, DownloadServiceIngang.class), new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) { service[0] = ((DownloadService.LocalBinder) binder).getService(); }
            @Override public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback arrives only as the main looper runs, which settle does.
        settle(() -> service[0] != null, 2);
        assertFalse(shadowOf(service[0]).isForegroundStopped());
        // The test only requires that the service has not left the foreground either before or
        // after this cancel.
        service[0].cancelDownload(entry("Lecture", 5002), true, true);
        assertFalse(shadowOf(service[0]).isForegroundStopped());
    }

    /**
     * J16 course branch, J18, J20: a paid regular course downloads whole; its card opens the course details with
     * week titles and every lecture downloaded and valid; a lecture's files can be deleted and fetched again in a
     * chosen quality; deleting the card removes files, rows, payment and course.
     */
    @Test
    public void downloadedCourseDetailsAndDelete() throws Exception {
        onWifi();
        long now = System.currentTimeMillis() / 1000;
        // Payment number 7 for rc1, paid, started a day ago, ending in thirty days, kind 1.
        addPayment(7, "rc1", "y", now - DAY, now + 30 * DAY, 1);
        // A link with typedPk and no lecture number queues the whole course: the RegularCourse
        // entry with id 1 and its five lectures awaited below.
        ActivityController<DownloadManagerIngangActivity> box = open("dorlero://download?typedPk=rc1");
        settle(() -> done("RegularCourse", 1) && done("Lecture", 1002) && done("Lecture", 1003) && done("Lecture", 1005)
                && done("Lecture", 1007) && done("Lecture", 1008), 40);

        box.get().mViewPager.setCurrentItem(DownloadManagerIngangActivity.PAGE_NUMBER_DOWNLOADED_COURSE_LIST);
        // The card's end date must appear in this format for the default locale, followed by the
        // availability suffix checked next.
        String until = new SimpleDateFormat("yyyy년 MM월 dd일", Locale.getDefault()).format(new Date((now + 30 * DAY) * 1000));
        settle(() -> texts(box.get()).contains(until + "까지 이용가능"), 10);
        // a long press on the card asks to delete it, and does not open it as well
        longPress(box.get().findViewById(R.id.product_item_wrapper));
        // A long press must start no activity; the negative button then closes the delete prompt
        // without deleting.
        assertNull(nextStartedActivity());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        box.get().findViewById(R.id.product_item_wrapper).performClick();

        Intent details = nextStartedActivity();
        assertEquals(CourseDetailsActivity.class.getName(), details.getComponent().getClassName());
        ActivityController<CourseDetailsActivity> course = Robolectric.buildActivity(CourseDetailsActivity.class, details).setup();
        idle();
        List<String> texts = texts(course.get());
        for (String text : new String[]{"기초 수학 정규과정", "총 5강", " / " + until + " 까지", "1주차: 수와 식", "1강: 수와 연산", "2주차: 방정식",
                "3강: 일차방정식", "1강: 함수의 뜻"})
            assertTrue(text + " in " + texts, texts.contains(text));
        // Each of the five downloaded lectures shows a delete button and none shows a download
        // button.
        assertEquals(5, visibleCount(course.get().findViewById(R.id.rv_lecture_list), R.id.lecture_delete_button));
        assertEquals(0, visibleCount(course.get().findViewById(R.id.rv_lecture_list), R.id.lecture_download_button));
        ((com.google.android.material.bottomnavigation.BottomNavigationView) course.get().findViewById(R.id.navigation))
                .setSelectedItemId(R.id.navigation_validate);
        settle(() -> dialogWith("검사 결과") != null, 5);
        assertTrue(texts(dialogWith("검사 결과").getWindow().getDecorView()).toString().contains("다운로드한 비디오 수: 5"));
        click(dialogWith("검사 결과"), "확인");

        File courseDir = downloads("rc1");
        assertEquals(5, dvFiles(courseDir));
        // Deletes the first lecture's files; after confirming, one .dv file fewer is left and
        // exactly one row offers a download.
        first(course.get().findViewById(R.id.rv_lecture_list), R.id.lecture_delete_button).performClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(4, dvFiles(courseDir));
        assertEquals(1, visibleCount(course.get().findViewById(R.id.rv_lecture_list), R.id.lecture_download_button));
        // the row whose files are gone no longer offers to delete them on a long press
        Dialog deleted = ShadowDialog.getLatestDialog();
        ViewGroup rows = course.get().findViewById(R.id.rv_lecture_list);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (first(rows.getChildAt(i), R.id.lecture_download_button) != null) rows.getChildAt(i).findViewById(R.id.lecture_item_wrapper).performLongClick();
        idle();
        assertEquals(deleted, ShadowDialog.getLatestDialog());
        first(course.get().findViewById(R.id.rv_lecture_list), R.id.lecture_download_button).performClick();
        // The download button first asks for a quality; item 0 starts the deep link with
        // videoQuality=0 for lecture 1002.
        settle(() -> ShadowDialog.getLatestDialog() != null && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("일반화질"), 5);
        ShadowDialog.getLatestDialog().findViewById(R.id.video_quality_item_0).performClick();
        assertEquals("dorlero://download?typedPk=rc1&no=1002&videoQuality=0", String.valueOf(nextStartedActivity().getData()));
        course.pause().stop().destroy();

        // Deleting the card and confirming must leave the list empty, no .dv files, and no course,
        // lecture, payment or queue rows.
        box.get().findViewById(R.id.product_delete).performClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle(() -> box.get().findViewById(R.id.product_no_items).getVisibility() == View.VISIBLE, 5);
        assertEquals(0, dvFiles(courseDir));
        DatabaseManagerIngang db = new DatabaseManagerIngang(app);
        assertEquals(0, db.getIngangDaoSession().getRegularCourseDao().count());
        assertEquals(0, db.getIngangDaoSession().getLectureDao().count());
        assertEquals(0, db.getIngangDaoSession().getCoursePaymentDao().count());
        assertEquals(0, db.getDaoSession().getDownloadQueueEntryDao().count());
        db.close();
    }

    /** J18: cards of a cancelled, an expired and a paused payment say so and refuse to open; an extension is marked. */
    @Test
    public void courseListShowsPaymentStates() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Kind 2 is the payment whose card must carry the extension marker that the settle below
        // waits for.
        JsonObject regular = addPayment(11, "rc1", "y", now - DAY, now + 30 * DAY, 2);
        JsonObject other = addPayment(12, "rc2", "y", now - DAY, now + 30 * DAY, 1);
        JsonObject mini = addPayment(13, "mc1", "y", now - DAY, now + 30 * DAY, 1);
        // A null link opens the box plainly, without starting any download.
        ActivityController<DownloadManagerIngangActivity> box = open(null);
        settle(() -> texts(box.get()).contains("[연장] 기초 수학 정규과정"), 10);

        // the server's record changes: one payment cancelled, one run out, one paused until next week
        other.addProperty("money_yn", "n");
        mini.addProperty("e_day", now - DAY);
        // A start date a week ahead is the paused case, shown with the date it becomes usable
        // from.
        regular.addProperty("s_day", now + 7 * DAY);
        shadowOf(box.get()).clickMenuItem(R.id.action_refresh);
        settle(() -> texts(box.get()).contains("기한만료"), 10);
        List<String> texts = texts(box.get());
        String from = new SimpleDateFormat("yyyy년 MM월 dd일", Locale.getDefault()).format(new Date((now + 7 * DAY) * 1000));
        assertTrue(texts.toString(), texts.contains("[결제 취소된 강의]"));
        assertTrue(texts.toString(), texts.contains("[휴강중] " + from + "부터 이용가능"));

        ViewGroup cards = box.get().findViewById(R.id.product_recycler_view);
        // Clicks every card, then expects the three refusal toasts below and no
        // CourseDetailsActivity among the started activities; the null check skips intents started
        // without a component.
        for (int i = 0; i < cards.getChildCount(); i++) cards.getChildAt(i).findViewById(R.id.product_item_wrapper).performClick();
        idle();
        assertTrue(ShadowToast.showedToast("결제가 취소된 강의입니다."));
        assertTrue(ShadowToast.showedToast("만료된 강의입니다. 연장 또는 재수강 후 이용해주세요."));
        assertTrue(ShadowToast.showedToast("휴강중인 강의입니다. 휴강 해제 후 이용해주세요."));
        for (Intent started; (started = nextStartedActivity()) != null; )
            assertFalse(CourseDetailsActivity.class.getName().equals(started.getComponent() == null ? null : started.getComponent().getClassName()));
    }

    /** J18: a card whose payment runs comes before one whose payment ran out, whatever the server's order. */
    @Test
    public void courseListPutsRunningPaymentsFirst() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        addPayment(21, "rc1", "y", now - DAY, now + 30 * DAY, 1);
        JsonObject mini = addPayment(22, "mc1", "y", now - DAY, now + 30 * DAY, 1);
        ActivityController<DownloadManagerIngangActivity> box = open(null);
        settle(() -> texts(box.get()).contains("미적분 단기 완성"), 10);
        mini.addProperty("e_day", now - DAY);
        shadowOf(box.get()).clickMenuItem(R.id.action_refresh);
        settle(() -> texts(box.get()).contains("기한만료"), 10);
        List<String> texts = texts(box.get());
        // texts lists views in layout order, so a smaller index means the running payment's card
        // is drawn above the expired one.
        assertTrue(texts.toString(), texts.indexOf("기초 수학 정규과정") < texts.indexOf("미적분 단기 완성"));
    }

    // ------------------------------------------------------------------ the host, the server and the user

    /** The device's network is Wi-Fi (Robolectric's is mobile data). */
    private void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's connectivity shadow now reports a connected Wi-Fi network for TYPE_WIFI.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** What the portal's login page does: the site issues a token pair for the password, and the app logs in with it. */
    private void logIn() throws Exception {
        // Posts a password grant to the token endpoint on the app's own domain; the response body
        // goes to loginV2, and subscribe starts it.
        Request request = new Request.Builder().url(app.getString(R.string.domain) + "/mer/oauth/token").post(new FormBody.Builder()
                .add("grant_type", "password").add("username", "student1").add("password", "student1-pass").build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            new AccountManager(app).loginV2(response.body().string()).subscribe();
        }
        // Logging in completes asynchronously, so the test polls until AccountManager reports the
        // user id.
        settle(() -> "student1".equals(new AccountManager(app).userId()), 10);
    }

    /** A payment of the user in the server's record. */
    private JsonObject addPayment(long no, String typedPk, String paid, long from, long to, int kind) {
        // Fields in the backend's shape: money_yn is the paid flag ("y" or "n"), s_day and e_day
        // are epoch seconds, and the kind is stored as abc_gubun.
        JsonObject payment = new JsonObject();
        payment.addProperty("no", no);
        payment.addProperty("userid", "student1");
        payment.addProperty("typedPk", typedPk);
        payment.addProperty("money_yn", paid);
        payment.addProperty("s_day", from);
        payment.addProperty("e_day", to);
        payment.addProperty("abc_gubun", kind);
        host.backend.data().getAsJsonArray("payments").add(payment);
        return payment;
    }

    /**
     * Actions of every download report the backend recorded, in the order they were stored.
     */
    private List<String> reportedActions() {
        List<String> actions = new ArrayList<>();
        for (JsonElement report : host.backend.data().getAsJsonObject("downloads").getAsJsonArray("reports"))
            actions.add(report.getAsJsonObject().get("action").getAsString());
        return actions;
    }

    /**
     * Asks the backend's MD5 endpoint directly, with the path encrypted by AESCryptor and
     * URL-encoded, and returns the body unchanged as the reference hash.
     */
    private String serverMd5(String path) throws Exception {
        Request request = new Request.Builder().url(app.getString(R.string.domain) + "/mer/api/vod/md5?path="
                + URLEncoder.encode(new AESCryptor().encrypt(path), "UTF-8")).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    private ActivityController<DownloadManagerIngangActivity> open(String link) throws Exception {
        // A null link opens the box by class; otherwise the link is passed as an ACTION_VIEW
        // intent to the same activity class.
        Intent intent = link == null ? new Intent(app, DownloadManagerIngangActivity.class) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // setup runs create, start and resume, and idle then gives the activity a second for its
        // first network calls.
        ActivityController<DownloadManagerIngangActivity> controller = Robolectric.buildActivity(DownloadManagerIngangActivity.class, intent).setup();
        idle();
        return controller;
    }

    private Intent nextStartedActivity() {
        // Pops the oldest start Robolectric recorded, so each started activity is seen once; null
        // when none are left.
        return shadowOf(app).getNextStartedActivity();
    }

    // ------------------------------------------------------------------ what the app stored

    /** The queue entry of a lecture (by its number) or a course (by its id), with its binaries. */
    private DownloadQueueEntry entry(String type, long no) {
        DatabaseManagerIngang db = new DatabaseManagerIngang(app);
        try {
            for (DownloadQueueEntry e : db.getDaoSession().getDownloadQueueEntryDao().loadAll()) {
                if (!e.getEntityType().equals(type)) continue;
                // Lecture entries store the lecture's row id, so it is mapped to the lecture's
                // number; other types are compared by their entity id as it is.
                long entityNo = type.equals("Lecture") ? db.getIngangDaoSession().getLectureDao().load(e.getEntityId()).getNo() : e.getEntityId();
                if (entityNo == no) {
                    // Loads the binaries while the database is still open, so callers can read
                    // them after the close in finally.
                    e.getBinaries();
                    return e;
                }
            }
            // Null when no entry of that type and number is queued, which the refusal tests
            // assert.
            return null;
        } finally {
            db.close();
        }
    }

    private boolean done(String type, long no) {
        DownloadQueueEntry entry = entry(type, no);
        // An entry counts as done only once it exists and its complete date is set.
        return entry != null && entry.getCompleteDate() != null;
    }

    private static BinaryDownloadQueueEntry video(DownloadQueueEntry entry) {
        // The video is the first binary that needs the cryptor; an entry without one fails the
        // test.
        for (BinaryDownloadQueueEntry binary : entry.getBinaries()) if (binary.isCryptorRequired()) return binary;
        throw new AssertionError("no video in " + entry.getTitle());
    }

    /** Where the app keeps a course's downloads (Lecture.getDirectory). */
    private File downloads(String typedPk) {
        // The course's download directory under the data directory and the app's package, for
        // example .../download/sc1 for the special lecture.
        return new File(Environment.getDataDirectory(), "/data/" + app.getPackageName() + "/download/" + typedPk);
    }

    private static int dvFiles(File dir) {
        // listFiles gives null for a missing directory, so a deleted course directory counts as
        // zero files.
        File[] files = dir.listFiles();
        int count = 0;
        if (files != null) for (File f : files) count += f.isDirectory() ? dvFiles(f) : f.getName().endsWith(".dv") ? 1 : 0;
        return count;
    }

    // ------------------------------------------------------------------ the screen

    /** Runs the main looper and lets network calls land until done, at most the given seconds. */
    private static boolean run(BooleanSupplier done, double seconds) throws InterruptedException {
        // Each round runs 50 ms of main-looper time, checks the condition, then sleeps 50 ms of
        // real time so network threads progress; a 20-second limit ends after about 400 rounds at
        // most, and a condition met in the last round still passes.
        for (long end = System.currentTimeMillis() + (long) (seconds * 1000); ; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
        }
    }

    private static void settle(BooleanSupplier done, double seconds) throws InterruptedException {
        // The failure message carries the latest toast, which is usually the app's error text.
        if (!run(done, seconds)) fail("not done in " + seconds + " s; last toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static void idle() throws InterruptedException {
        // The condition never holds, so this always runs the full second and ignores the result.
        run(() -> false, 1);
    }

    /** A finger held on the view past the long-press timeout, then lifted. */
    private static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the looper past the long-press timeout lets the pending long-press callback
        // run before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        // The up event keeps the down event's time, so the view treats both as one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog dialogWith(String text) {
        // Only dialogs still showing count, so a closed dialog with the same text is not found
        // again.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text)) return dialog;
        return null;
    }

    private static void click(Dialog dialog, String text) {
        View found = find(dialog.getWindow().getDecorView(), text);
        assertNotNull(text, found);
        found.performClick();
    }

    private static View find(View view, String text) {
        // Matches the whole text exactly, depth first, returning the first match in layout order.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private static View first(View view, int id) {
        // Only the matching view's own visibility is checked; children of a hidden group are still
        // searched.
        if (view.getId() == id && view.getVisibility() == View.VISIBLE) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        return null;
    }

    private static int visibleCount(View view, int id) {
        // Counts visible views with the id, in the same way as first, so a single hidden ancestor
        // does not hide a match.
        int count = view.getId() == id && view.getVisibility() == View.VISIBLE ? 1 : 0;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) count += visibleCount(((ViewGroup) view).getChildAt(i), id);
        return count;
    }

    private static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        texts(view, texts);
        return texts;
    }

    private static void texts(View view, List<String> into) {
        // Unlike first and visibleCount, a view that is not visible hides its whole subtree from
        // the list.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
    }
}
