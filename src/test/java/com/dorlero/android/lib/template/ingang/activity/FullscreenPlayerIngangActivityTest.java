/*
 * Runs the lecture player end to end under Robolectric against the local backend that the AppHost
 * rule provides. Each test signs in on Wi-Fi and opens the activity from a lecture link through
 * PlayerHost.open, which waits until the lecture plays, a toast appears or the activity finishes.
 * It then checks the backend calls, toasts, media session state and started activities. Tests
 * steer a case by editing the backend's data or handlers before opening. Every opened controller
 * is kept in PlayerHost's shared list so that leave() can destroy it. settle and until turn the
 * main looper in step with the real clock, so every wait is in real seconds.
 */
package com.dorlero.android.lib.template.ingang.activity;

import static com.dorlero.android.lib.template.ingang.activity.PlayerHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorlero.android.dorlero.art.AppHost;
import com.dorlero.android.lib.doyacmediaplayer.DorleroVideoMetadata;
import com.dorlero.android.lib.doyacmediaplayer.VideoCrypto;
import com.dorlero.android.lib.template.TemplateUtilityFunctions;
import com.dorlero.android.lib.template.ingang.R;
import com.dorlero.android.lib.template.ingang.domain.DatabaseManagerIngang;
import com.dorlero.android.lib.template.ingang.domain.entity.Lecture;
import com.dorlero.android.lib.template.ingang.domain.entity.LectureLastPosition;
import com.dorlero.android.lib.template.ingang.domain.service.LectureBookmarkService;
import com.dorlero.android.lib.template.ingang.domain.service.LectureLastPositionService;
import com.dorlero.stub.backend.BackendStub;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** J21 play a lecture, J22 its controls, J23 its authorization, J27 the capture-app guard's help page. */
@RunWith(RobolectricTestRunner.class)
public class FullscreenPlayerIngangActivityTest {
    /**
     * Backend paths whose recorded calls the tests inspect: the presign request receives the
     * lecture's stream URL, and the authority request receives the presigned URL that was actually
     * played.
     */
    private static final String PRESIGN = "/mer/api/player/r2-presigned-url", AUTHORITY = "/mer/api/player/authority";

    @Rule public AppHost host = new AppHost();
    /**
     * The Robolectric application, used for preferences, the files directory, string resources and
     * the started-activity queue.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        // Signing in has to come first, because opening a lecture needs the account's tokens;
        // Wi-Fi is then set active and announced by broadcast.
        login(host);
        network(true);
    }

    @After
    public void leave() throws Exception {
        // Destroys every player still open, so that playback and timers from one test cannot call
        // the backend during the next one.
        closeAll();
    }

    @Test
    public void freeSpecialLecturePlaysFromThePresignedStreamUrl() throws Exception {
        FullscreenPlayerIngangActivity player = open(link(FREE_LECTURE)).get();

        // FLAG_SECURE must be set on the window; the bitwise AND is non-zero only when that bit is
        // present.
        assertNotEquals(0, player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertEquals("http://stream-a.example:1935/vod/sc1/5001.mp4", host.backend.callsTo(PRESIGN).get(0).param("url"));
        BackendStub.Call authority = host.backend.callsTo(AUTHORITY).get(0);
        assertEquals("dsp", authority.param("type"));
        assertEquals("5001", authority.param("lectureId"));
        String presigned = authority.param("movieUrl");
        assertTrue(presigned, presigned.startsWith("http://localhost:8089/vod/sc1/5001.mp4?X-Amz-Expires="));
        // The media service must play exactly the presigned URL that was sent to the authority
        // check, not the raw stream URL.
        assertEquals(presigned, String.valueOf(playback(player).getCurrentMediaUri()));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller(player).getPlaybackState().getState());
        // A position above zero shows that playback has advanced, not merely that the state was
        // set to playing.
        assertTrue(controller(player).getPlaybackState().getPosition() > 0);
    }

    @Test
    public void regularLectureIsRefusedWithoutAPaymentAndPlaysWithOne() throws Exception {
        FullscreenPlayerIngangActivity player = open(link(PAID_LECTURE)).get();
        // With no payment for rc1, the refusal reaches the user as a toast, and no presign call or
        // media manager is created.
        assertTrue(ShadowToast.showedToast("결제가 필요한 서비스입니다. 강의명: 기초 수학 정규과정"));
        assertTrue(host.backend.callsTo(PRESIGN).isEmpty());
        assertNull(manager(player));

        long now = System.currentTimeMillis() / 1000;
        JsonObject payment = new JsonObject();
        payment.addProperty("no", 77);
        payment.addProperty("userid", "student1");
        payment.addProperty("typedPk", "rc1");
        payment.addProperty("money_yn", "y");
        // A payment window from one day ago (86400 s) to 30 days ahead, in epoch seconds, so it
        // covers now.
        payment.addProperty("s_day", now - 86400);
        payment.addProperty("e_day", now + 30 * 86400);
        host.backend.data().getAsJsonArray("payments").add(payment);
        // The second open reads the new payment; the course id and the payment number 77 then
        // travel in the authority call.
        player = open(link(PAID_LECTURE)).get();
        // Index 0 is taken because the first open was refused before reaching the authority, so
        // this call belongs to the second open.
        BackendStub.Call authority = host.backend.callsTo(AUTHORITY).get(0);
        assertEquals("rc1", authority.param("courseId"));
        assertEquals("77", authority.param("payId"));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller(player).getPlaybackState().getState());
    }

    @Test
    public void refusedDeviceGetsTheServersMessageAndTheDeviceInitializationPage() throws Exception {
        // Marks this device's UUID as refused, so the backend answers the authority request with a
        // refusal.
        host.backend.data().getAsJsonArray("refusedDeviceIds").add(TemplateUtilityFunctions.getDeviceUUID(app));
        FullscreenPlayerIngangActivity player = open(link(FREE_LECTURE)).get();
        until(player::isFinishing, 10); // the session says it plays until the server's refusal lands

        assertFalse(host.backend.callsTo(AUTHORITY).isEmpty());
        assertTrue(ShadowToast.showedToast("등록되지 않은 기기입니다. 기기 초기화 후 이용해주세요."));
        // The device-initialization page opens through the app's webview scheme, with its URL
        // form-encoded as a query parameter.
        assertTrue(startedUris().contains("dorlero://webview?url=" + URLEncoder.encode(app.getString(R.string.url__device_initialization), "UTF-8")));
        // The service ends with no media loaded after the refusal.
        assertNull(playback(player).getCurrentMediaUri());
        assertTrue(player.isFinishing());
    }

    @Test
    public void anAuthorityAnswerThatIsNotJsonStopsTheLectureWithAMessage() throws Exception {
        // The authority answers with an HTML error page instead of JSON; the player must stop with
        // a message rather than play.
        host.backend.on(AUTHORITY, call -> "<html><body>502 Bad Gateway</body></html>");
        FullscreenPlayerIngangActivity player = open(link(FREE_LECTURE)).get();
        until(player::isFinishing, 10);

        assertTrue(ShadowToast.showedToast("파일 재생 권한을 확인할 수 없습니다."));
        assertNull(playback(player).getCurrentMediaUri());
        assertTrue(player.isFinishing());
    }

    @Test
    public void downloadedFilePlaysPastItsHeaderOnlyWhileItsMetadataHasNotExpired() throws Exception {
        // A downloaded file whose metadata expires one day ahead (86,400,000 ms).
        File valid = downloaded("valid.dv", new Date(System.currentTimeMillis() + 86400_000L));
        // Passing a file URI in the media URI extra turns the session into a download playback,
        // sent to the authority as type ddp.
        FullscreenPlayerIngangActivity player = open(link(FREE_LECTURE).putExtra("MediaService.EXTRA_MEDIA_URI", Uri.fromFile(valid))).get();
        assertEquals("ddp", host.backend.callsTo(AUTHORITY).get(0).param("type"));
        assertTrue(ShadowToast.showedToast("다운로드 재생"));

        Date yesterday = new Date(System.currentTimeMillis() - 86400_000L);
        File expired = downloaded("expired.dv", yesterday);
        // The same lecture with metadata that expired yesterday must be refused, and the toast
        // ends with that expiry date.
        player = open(link(FREE_LECTURE).putExtra("MediaService.EXTRA_MEDIA_URI", Uri.fromFile(expired))).get();
        until(player::isFinishing, 10);
        assertTrue(ShadowToast.showedToast("기한이 만료되어 재생할 수 없습니다. 11 " + yesterday));
        assertTrue(player.isFinishing());
    }

    @Test
    public void speedMenuOffersFiveTimesOnlyToUserFlagNine() throws Exception {
        FullscreenPlayerIngangActivity player = open(link(FREE_LECTURE)).get();
        List<TextView> speeds = menuItems(player, R.id.dmp_bottom_speed_menu);
        // Without the privilege the menu has 8 speeds, and index 7, the last, is 2.0x.
        assertEquals(8, speeds.size());
        assertFalse(texts(speeds).contains("5.0 x"));
        speeds.get(7).performClick();
        // The click is handled on the looper, so the test settles before reading the session's
        // speed.
        settle(1);
        assertEquals(2.0f, controller(player).getPlaybackState().getPlaybackSpeed(), 0.001f);

        // a privilege only the server grants; here the test grants it in the app's settings
        closeAll(); // the user leaves the player first, or its study reports run on into later tests
        // userFlag 9 in appSettings is read when the player opens, so it has to be written before
        // the next open.
        app.getSharedPreferences("appSettings", Context.MODE_PRIVATE).edit().putInt("userFlag", 9).commit();
        player = open(link(FREE_LECTURE)).get();
        // With the flag, a ninth entry (index 8) offers 5.0x.
        assertEquals("5.0 x", texts(menuItems(player, R.id.dmp_bottom_speed_menu)).get(8));
    }

    @Test
    public void qualityMenuListsEachQualityALectureHasThoughItLacksTheFirst() throws Exception {
        // Walks the backend's course data to the first lecture of sc1, which is lecture 5001.
        JsonObject lecture = host.backend.data().getAsJsonObject("courses").getAsJsonArray("specialCourses").get(0).getAsJsonObject()
                .getAsJsonArray("lectureContainers").get(0).getAsJsonObject().getAsJsonArray("lectures").get(0).getAsJsonObject();
        lecture.remove("movie2"); // no standard quality, declared first, but a high and a very high one
        lecture.addProperty("movie_hd", "vod/sc1/5001_hd.mp4");
        FullscreenPlayerIngangActivity player = open(link(FREE_LECTURE)).get();
        // Only the two qualities the lecture has are listed, in their declared order; the missing
        // first one leaves no empty row.
        assertEquals(List.of("고화질", "초고화질"), texts(menuItems(player, R.id.dmp_bottom_quality_menu)));
    }

    @Test
    public void partRepeatSeeksBackAndBookmarksAreAddedThenRemoved() throws Exception {
        ActivityController<FullscreenPlayerIngangActivity> controller = open(link(FREE_LECTURE));
        FullscreenPlayerIngangActivity player = controller.get();
        // The repeat button sets point A on the first click and point B on the second.
        View repeat = view(player, R.id.dmp_bottom_btn_repeat);
        repeat.performClick();
        long a = manager(player).getCurrentPosition();
        settle(2.5);
        repeat.performClick();
        long b = manager(player).getCurrentPosition();
        // About 2.5 s pass between the clicks, so B must lie more than 1500 ms after A.
        assertTrue(a + " < " + b, a + 1500 < b);
        settle(0.5);
        long previous = manager(player).getCurrentPosition();
        // Setting B seeks straight back to A, so half a second later the position is below B.
        assertTrue("back to A at once", previous < b);
        boolean looped = false;
        // Watches for up to the A–B span plus 3 s; a position lower than the previous reading
        // means playback reached B and jumped back to A.
        for (long end = System.currentTimeMillis() + (b - a) + 3000; !looped && System.currentTimeMillis() < end; previous = manager(player).getCurrentPosition()) {
            settle(0.2);
            looped = manager(player).getCurrentPosition() < previous;
        }
        assertTrue("back to A on reaching B", looped);

        List<TextView> bookmarkMenu = menuItems(player, R.id.dmp_bottom_bookmark_menu);
        // The first row of the bookmark menu adds a bookmark at the current position, stored in
        // the database under lecture 5001.
        bookmarkMenu.get(0).performClick();
        Lecture lecture = new Lecture();
        lecture.setNo(5001);
        LectureBookmarkService bookmarks = new LectureBookmarkService(new DatabaseManagerIngang(app));
        assertEquals(1, bookmarks.getAllFrom(lecture).size());
        List<TextView> items = menuItems(player, R.id.dmp_bottom_bookmark_menu);
        // The last row of the reopened menu is the delete entry, which removes the bookmark.
        assertEquals("삭제", items.get(items.size() - 1).getText().toString());
        items.get(items.size() - 1).performClick();
        assertEquals(0, bookmarks.getAllFrom(lecture).size());

        // seeking past B just after the repeat went back to A, the user leaves: the repeat ends with the player, and
        // nothing seeks back to A, reconnecting and preparing the lecture again
        for (long last = -1, end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; settle(0.05)) {
            // Waits until the position drops, which is the moment the repeat has just jumped back
            // to A; the 5 s limit bounds the wait.
            long now = manager(player).getCurrentPosition();
            if (now < last) break;
            last = now;
        }
        // Seeks past B just after the jump, then the activity is destroyed.
        manager(player).seekTo(b + 2000);
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        // Counts presign calls at destruction; if any further call appeared, something kept
        // seeking and reconnecting after the player left.
        int presigned = host.backend.callsTo(PRESIGN).size();
        settle(3);
        assertEquals(presigned, host.backend.callsTo(PRESIGN).size());
    }

    @Test
    public void aDoubleTapOnTheLeftRewindsTenSecondsAndTheLecturePlaysOn() throws Exception {
        FullscreenPlayerIngangActivity player = open(link(FREE_LECTURE)).get();
        // Seeks to 11 s and waits for ExoPlayer itself to report a position past it.
        manager(player).seekTo(11000);
        until(() -> playback(player).getExoPlayer().getCurrentPosition() > 11000, 10);
        View left = view(player, R.id.quick_rewind);
        long time = android.os.SystemClock.uptimeMillis();
        // Two taps 100 ms apart, each made of a down and an up 50 ms later, at point (10, 10)
        // inside the left rewind area.
        for (int tap = 0; tap < 2; tap++, time += 100)
            for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP})
                left.dispatchTouchEvent(android.view.MotionEvent.obtain(time, action == android.view.MotionEvent.ACTION_UP ? time + 50 : time, action, 10, 10, 0));
        settle(3);
        long position = playback(player).getExoPlayer().getCurrentPosition();
        // Starting just past 11000 ms, a 10 s rewind lands near 1000 ms, and then about 3 s of
        // playback follow, so the position falls between 1000 and 6000.
        assertTrue(position + " ms", position > 1000 && position < 6000);
        // The same lecture file stays loaded, so the rewind did not reload or switch media.
        assertTrue(playback(player).getCurrentMediaUri().toString(), playback(player).getCurrentMediaUri().getPath().endsWith("/5001.mp4"));
    }

    @Test
    public void lastPositionIsSavedOnLeavingAndOfferedOnReturn() throws Exception {
        ActivityController<FullscreenPlayerIngangActivity> first = open(link(FREE_LECTURE));
        // Seeks to 5 s and waits past 6 s, so that the saved position must come from real
        // playback.
        manager(first.get()).seekTo(5000);
        // the player's own position, which is saved; the session's runs on between its updates
        until(() -> playback(first.get()).getExoPlayer().getCurrentPosition() > 6000, 10);
        // Leaving the activity saves the position; the one-second settle lets the write finish
        // before it is read.
        first.pause().stop().destroy();
        settle(1);
        Lecture lecture = new Lecture();
        lecture.setNo(5001);
        LectureLastPosition last = new LectureLastPositionService(new DatabaseManagerIngang(app)).getBy(lecture);
        // The saved position is later than 6000 ms.
        assertTrue(last.getPosition() > 6000);

        FullscreenPlayerIngangActivity player = open(link(FREE_LECTURE)).get();
        // Reopening offers to resume, and the dialog's message embeds the saved position formatted
        // as a duration.
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("마지막으로 재생한 위치(" + com.dorlero.android.lib.doyacmediaplayer.ui.MediaUserInterface.Companion.durationToString(last.getPosition())
                + ")부터 이어서 보시겠습니까?", shadowOf(dialog).getMessage().toString());
        // Accepting seeks to the saved position, so the current position is at least that far.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle(0.5);
        assertTrue(manager(player).getCurrentPosition() >= last.getPosition());
    }

    @Test
    public void aScreenRecorderRunningStopsTheLectureAndOpensTheHelpPage() throws Exception {
        FullscreenPlayerIngangActivity player = open(link(FREE_LECTURE)).get();
        // The player fetches the list of capture apps from the backend when it opens.
        assertFalse(host.backend.callsTo("/doyacingang/rest/android/getCapturableApps.php").isEmpty());
        String recorder = "com.kimcy929.screenrecorder";
        // Makes a screen-recording package appear as a running process for the player's periodic
        // check.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(List.of(new ActivityManager.RunningAppProcessInfo(recorder, 2, new String[] {recorder})));
        until(player::isFinishing, 20); // the guard looks every 5 s on the real clock, later on a busy machine
        assertNull(playback(player).getCurrentMediaUri());
        settle(0.5);
        // The last toast names the detected app and its package.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("이름: Screen Recorder\n패키지명: " + recorder));
        // The help page opens through the local scheme, with its path form-encoded.
        assertTrue(startedUris().contains("dorlero://localhost/?url=" + URLEncoder.encode("/mer/player/help/capturable-app", "UTF-8")));
    }

    /**
     * Builds a downloaded lecture file: encrypted metadata for lecture 5001 and this device's
     * UUID, followed by a playable WAV body.
     */
    private File downloaded(String name, Date expiry) throws Exception {
        File file = new File(app.getFilesDir(), name);
        VideoCrypto.writeMetadata(file, new DorleroVideoMetadata(5001, "sc1", 0, "student1", expiry), TemplateUtilityFunctions.getDeviceUUID(app));
        // 320,044 bytes hold a 44-byte header and 320,000 bytes of silence: mono 16-bit PCM at
        // 8000 Hz, or 16,000 bytes a second, which gives 20 seconds.
        byte[] wave = new byte[320044];
        // The RIFF size is the file length minus 8, and the data size is the length minus the
        // 44-byte header; fields are little-endian as WAVE requires.
        java.nio.ByteBuffer.wrap(wave).order(java.nio.ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes()).putInt(wave.length - 8)
                .put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(wave.length - 44);
        // Opens in append mode, so the WAV body follows the metadata instead of overwriting it.
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(wave);
        }
        return file;
    }

    private List<String> startedUris() {
        List<String> uris = new ArrayList<>();
        // Drains Robolectric's queue of started activities, so each call sees only the activities
        // started since the last drain.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) uris.add(String.valueOf(i.getData()));
        return uris;
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(FullscreenPlayerIngangActivity player, int id) {
        return (T) player.findViewById(id);
    }

    /** Opens a menu of the controls and lists its entries, row by row. */
    private List<TextView> menuItems(FullscreenPlayerIngangActivity player, int menu) throws Exception {
        // Settles briefly so that the menu, opened by the controls, has laid out its rows before
        // they are read.
        settle(0.3);
        List<TextView> items = new ArrayList<>();
        collect(player.findViewById(menu), items);
        return items;
    }

    /**
     * Depth-first walk that gathers every TextView under the view, including the view itself, in
     * child order.
     */
    private static void collect(View view, List<TextView> into) {
        if (view instanceof TextView) into.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), into);
    }

    private static List<String> texts(List<TextView> views) {
        List<String> texts = new ArrayList<>();
        for (TextView v : views) texts.add(v.getText().toString());
        return texts;
    }

    private static List<String> textsOf(View root) {
        List<TextView> views = new ArrayList<>();
        collect(root, views);
        return texts(views);
    }
}
