/*
 * Robolectric tests of the lecture player's media playback service, run against the backend held
 * by the AppHost rule, with helpers statically imported from PlayerHost. Each test signs in and
 * turns the network on before it runs, and closes everything after it. The tests check the study
 * reports the backend records for a playback, pausing when Wi-Fi drops, the notification's
 * buttons, retries on a broken media file, and the player thread ending when the service is
 * destroyed.
 */
package com.dorlero.android.lib.template.ingang.player;

import static com.dorlero.android.lib.template.ingang.activity.PlayerHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.media.session.PlaybackStateCompat;

import com.dorlero.android.dorlero.art.AppHost;
import com.dorlero.android.lib.doyacmediaplayer.MediaPlaybackService;
import com.dorlero.android.lib.template.ingang.activity.FullscreenPlayerIngangActivity;
import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** J24 the media service's rules and notification, J25 the study reports of a playback. */
@RunWith(RobolectricTestRunner.class)
public class MediaServiceIngangTest {
    /**
     * The rule's backend records what the app sends; the tests read its data() and callsTo() to
     * see what reached the server.
     */
    @Rule public AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        login(host);
        network(true);
    }

    @After
    public void leave() throws Exception {
        closeAll();
    }

    @Test
    public void studySessionIsReportedFromStartToFinish() throws Exception {
        // Playback is paused and left idle for three seconds before the activity is torn down, so
        // the last report can show whether idle time was counted.
        ActivityController<FullscreenPlayerIngangActivity> controller = open(link(FREE_LECTURE));
        manager(controller.get()).pause();
        settle(3);
        controller.pause().stop().destroy();
        settle(1);

        List<String> actions = new ArrayList<>();
        List<Integer> played = new ArrayList<>();
        // Every recorded study report must belong to the same lecture and type; the lecture id
        // 5001 is the one this test expects for FREE_LECTURE.
        for (JsonElement e : host.backend.data().getAsJsonObject("player").getAsJsonArray("studyReports")) {
            actions.add(e.getAsJsonObject().get("action").getAsString());
            played.add(e.getAsJsonObject().get("playedTime").getAsInt());
            assertEquals("dsp", e.getAsJsonObject().get("type").getAsString());
            assertEquals("5001", e.getAsJsonObject().get("lectureId").getAsString());
        }
        // Exactly three reports, in this order; a missing or repeated report fails here.
        assertEquals(List.of("start", "update", "finish"), actions);
        // the three seconds paused before the user left are not played time
        assertTrue(played.toString(), played.get(2) - played.get(1) <= 1);
    }

    @Test
    public void leavingWifiPausesStreamingUnlessMobileDataIsAllowed() throws Exception {
        FullscreenPlayerIngangActivity player = open(link(FREE_LECTURE)).get();
        // The preference is committed before the network goes down, so the loss is handled with
        // streaming allowed: the toast says playback continues on data and the state stays
        // PLAYING.
        app.getSharedPreferences("appSettings", Context.MODE_PRIVATE).edit().putBoolean("allowStreaming", true).commit();
        network(false);
        settle(0.5);
        assertTrue(ShadowToast.showedToast("Wi-Fi 연결이 끊어졌습니다. 데이터를 사용하여 계속 재생합니다."));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller(player).getPlaybackState().getState());

        // The setting is changed first and the loss is signalled again, so the second toast and
        // the PAUSED state come from the new value.
        app.getSharedPreferences("appSettings", Context.MODE_PRIVATE).edit().putBoolean("allowStreaming", false).commit();
        network(false);
        settle(0.5);
        assertTrue(ShadowToast.showedToast("Wi-Fi 연결이 끊어졌습니다. 계속 재생하려면 Wi-Fi가 아닐 때 스트리밍/다운로드를 허용해주세요."));
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller(player).getPlaybackState().getState());
    }

    @Test
    public void notificationActionsReachTheSession() throws Exception {
        FullscreenPlayerIngangActivity player = open(link(FREE_LECTURE)).get();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Each notification button is pressed by sending its PendingIntent, and the session state
        // is read after the main thread has settled.
        action(nm, "일시정지").actionIntent.send();
        settle(0.5);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller(player).getPlaybackState().getState());
        action(nm, "재생").actionIntent.send();
        settle(0.5);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller(player).getPlaybackState().getState());
        action(nm, "정지").actionIntent.send();
        settle(0.5);
        // After the stop button the playback holds no media at all, not just a stopped state.
        assertNull(playback(player).getCurrentMediaUri());
    }

    @Test
    public void mediaErrorsAreRetriedThenGivenUp() throws Exception {
        // The media URL now answers with a 4096-byte body of zeros in place of a video, so each
        // load ends in a media error, as the toast below confirms.
        host.backend.on("/vod/sc1/5001.mp4", call -> new byte[4096]);
        FullscreenPlayerIngangActivity player = open(link(FREE_LECTURE)).get();
        settle(2);
        // errors while the count is 0, 1 and 2 are retried; the fourth gives up
        assertEquals(4, host.backend.callsTo("/vod/sc1/5001.mp4").size());
        assertEquals(1, host.backend.data().getAsJsonObject("player").getAsJsonArray("errorReports").size());
        assertTrue(ShadowToast.showedToast("미디어 파일에 오류가 있어서 재생할 수 없습니다."));
        assertTrue(player.isFinishing());
    }

    @Test
    public void theDestroyedPlaybackServiceReleasesItsPlayer() throws Exception {
        ServiceController<MediaPlaybackService> service = Robolectric.buildService(MediaPlaybackService.class).create();
        // The thread is taken before destroy, because after release it can no longer be reached
        // through the player.
        Thread playback = service.get().getExoPlayer().getPlaybackLooper().getThread();
        service.destroy();
        // The join waits at most five seconds, so a thread that never ends fails the check below
        // instead of hanging the test.
        playback.join(5000);
        assertFalse(playback.isAlive());
    }

    /**
     * Finds a button on notification 412 by its title; contentEquals is used because the title is
     * a CharSequence, and a missing title fails the test with its name.
     */
    private static Notification.Action action(NotificationManager nm, String title) {
        Notification n = shadowOf(nm).getNotification(412);
        for (Notification.Action a : n.actions) if (title.contentEquals(a.title)) return a;
        throw new AssertionError("no action " + title);
    }
}
