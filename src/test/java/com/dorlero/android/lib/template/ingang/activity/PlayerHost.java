package com.dorlero.android.lib.template.ingang.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.dorlero.android.dorlero.art.AppHost;
import com.dorlero.android.lib.doyacmediaplayer.MediaManager;
import com.dorlero.android.lib.doyacmediaplayer.MediaPlaybackService;
import com.dorlero.android.lib.template.utils.AccountManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The lecture player as a signed-in student opens it from a lecture link of the portal. */
public final class PlayerHost {
    public static final String FREE_LECTURE = "http://localhost:8089/doyacplayer/vod/sc1/5001.mp4?no=5001&typedPk=sc1";
    public static final String PAID_LECTURE = "http://localhost:8089/doyacplayer/vod/rc1/1002.mp4?no=1002&typedPk=rc1";

    private static final List<ActivityController<FullscreenPlayerIngangActivity>> OPEN = new ArrayList<>();

    private PlayerHost() {}

    /** Signs in as the site's login page does: a password grant, its tokens handed to the app's AccountManager. */
    public static void login(AppHost host) throws Exception {
        String tokens = new OkHttpClient().newCall(new Request.Builder().url("http://localhost:8089/mer/oauth/token")
                .post(new FormBody.Builder().add("grant_type", "password").add("username", "student1").add("password", "student1-pass").build())
                .build()).execute().body().string();
        new AccountManager(RuntimeEnvironment.getApplication()).loginV2(tokens).blockingAwait(10, TimeUnit.SECONDS);
    }

    /** The device is on Wi-Fi, or on mobile data only. */
    public static void network(boolean wifi) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo off = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                wifi ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(info.getType(), info);
        shadowOf(cm).setNetworkInfo(off.getType(), off);
        shadowOf(cm).setActiveNetworkInfo(info);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** What the portal does on a tap of the lecture link. */
    public static Intent link(String url) {
        Application app = RuntimeEnvironment.getApplication();
        return new Intent(app, FullscreenPlayerIngangActivity.class).setData(Uri.parse(url));
    }

    public static ActivityController<FullscreenPlayerIngangActivity> open(Intent intent) throws Exception {
        int toasts = ShadowToast.shownToastCount();
        ActivityController<FullscreenPlayerIngangActivity> player = Robolectric.buildActivity(FullscreenPlayerIngangActivity.class, intent).setup();
        OPEN.add(player);
        settle(3);
        // on a slow machine, until the player plays or says why it does not
        until(() -> player.get().isFinishing() || ShadowToast.shownToastCount() > toasts || manager(player.get()) != null
                && controller(player.get()).getPlaybackState() != null
                && controller(player.get()).getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING
                && manager(player.get()).getCurrentPosition() > 0, 15);
        return player;
    }

    /** The user leaves the players a test left open, so that their playback ends with the test. */
    public static void closeAll() throws InterruptedException {
        for (ActivityController<FullscreenPlayerIngangActivity> player : OPEN)
            if (!player.get().isDestroyed()) player.pause().stop().destroy();
        OPEN.clear();
        settle(0.5);
    }

    /**
     * Runs the main looper while network calls and the player's own threads do their work, its clock kept to the
     * real one, on which the player's timers, the network and the stand-in run, however fast the machine.
     */
    public static void settle(double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        shadowOf(Looper.getMainLooper()).idle(); // what is posted runs at once, as on a device's main thread
        for (long last = System.currentTimeMillis(), now; last < end; last = now) {
            Thread.sleep(50);
            now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
        }
    }

    /** Settles until the condition holds, for at most the given seconds, and a moment more for what follows it. */
    public static void until(BooleanSupplier condition, double seconds) throws InterruptedException {
        for (long end = System.currentTimeMillis() + (long) (seconds * 1000); !condition.getAsBoolean() && System.currentTimeMillis() < end; )
            settle(0.1);
        settle(0.5);
    }

    public static MediaManager manager(FullscreenPlayerIngangActivity player) {
        return player.getMediaManager().getManager();
    }

    public static MediaControllerCompat controller(FullscreenPlayerIngangActivity player) {
        return manager(player).getMediaController();
    }

    public static MediaPlaybackService playback(FullscreenPlayerIngangActivity player) {
        return player.getMPlaybackService();
    }
}
