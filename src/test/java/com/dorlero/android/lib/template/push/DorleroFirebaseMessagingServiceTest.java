/*
 * Tests of the app's Firebase messaging service. Each message is built as a data bundle and handed
 * to a freshly created service that is destroyed right after, as one delivery. Results are read
 * from Robolectric's notification manager, the stored settings, sent broadcasts, and the calls the
 * backend recorded. The tests cover token registration, showing and opening a message, who a
 * message is for, rejection of stale, switched-off and quiet-hour messages, server state carried
 * in messages, and quiet-hour arithmetic. The quiet-hour arithmetic is tested by shifting the
 * JVM's default time zone.
 */
package com.dorlero.android.lib.template.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.dorlero.android.dorlero.art.AppHost;
import com.dorlero.android.dorlero.art.ArtFirebaseMessagingService;
import com.dorlero.android.dorlero.art.WebViewActivity;
import com.dorlero.android.lib.template.R;
import com.dorlero.android.lib.template.TemplateUtilityFunctions;
import com.dorlero.android.lib.template.settings.AppSettings;
import com.dorlero.stub.backend.BackendStub;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * J30 token registration and J31 push messages, delivered to the app's messaging service as Firebase's own
 * dispatch would; PushSettings' quiet hours.
 */
@RunWith(RobolectricTestRunner.class)
public class DorleroFirebaseMessagingServiceTest {
    @Rule public AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** One delivery: Firebase starts the service, hands it the message, and the service ends. */
    private void deliver(String... keyValues) {
        Bundle data = new Bundle();
        // Arguments are key, value pairs, all stored as strings; for ("msgId","a","msg","b") the
        // bundle gets two entries, and an odd count throws on the last key.
        for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
        ServiceController<ArtFirebaseMessagingService> service = Robolectric.buildService(ArtFirebaseMessagingService.class).create();
        service.get().onMessageReceived(new RemoteMessage(data));
        // The service is destroyed before any assertion, so work it starts after onMessageReceived
        // returns, such as the backend report, must outlive it; tests wait for that with waitFor.
        service.destroy();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart (about five seconds), idling the main looper each
        // round so posted callbacks run; it returns quietly on timeout, so callers still assert
        // afterwards.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Reports go to the URL held in the url__fcm_respond string resource; this lists every call
     * the backend received there.
     */
    private List<BackendStub.Call> reports() { return host.backend.callsTo(app.getString(R.string.url__fcm_respond)); }

    /**
     * Message timestamps are in whole seconds since the epoch, so milliseconds are divided by
     * 1000.
     */
    private static String now() { return String.valueOf(System.currentTimeMillis() / 1000); }

    @Test
    public void aNewTokenIsStoredAndRegisteredWithTheDeviceUuid() throws Exception {
        ServiceController<ArtFirebaseMessagingService> service = Robolectric.buildService(ArtFirebaseMessagingService.class).create();
        service.get().onNewToken("token-new");

        // The token is stored before onNewToken returns, while the device registration reaches the
        // backend later, hence the wait below.
        assertEquals("token-new", AppSettings.Companion.getSettings(app).getGcmId());
        waitFor(() -> host.backend.data().getAsJsonObject("portal").getAsJsonArray("devices").size() > 0);
        JsonObject device = host.backend.data().getAsJsonObject("portal").getAsJsonArray("devices").get(0).getAsJsonObject();
        assertEquals("token-new", device.get("regId").getAsString());
        assertEquals(TemplateUtilityFunctions.getDeviceUUID(app), device.get("uuid").getAsString());
        assertEquals(app.getString(R.string.version), device.get("version").getAsString());
    }

    @Test
    public void aMessageShowsOnceAndItsTapOpensThePortalAtItsUrl() throws Exception {
        // The stored gcmId is what the report below must carry.
        app.getSharedPreferences("appSettings", 0).edit().putString("gcmId", "token-1").commit();
        String url = app.getString(R.string.domain) + "/m/my_letter.php";
        // The text holds an HTML entity that must reach the notification decoded as "&";
        // response_required asks for a report to the backend.
        deliver("msgId", "show-1", "timestamp", now(), "title", "새 편지", "msg", "편지가 &amp; 왔습니다", "url", url, "response_required", "true");

        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals(app.getPackageName() + "::NORMAL", notification.getChannelId());
        assertEquals("새 편지", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("편지가 & 왔습니다", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        notification.contentIntent.send();
        // Sending the tap's PendingIntent records an activity start, which is taken here and then
        // built with that same intent.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        WebViewActivity portal = Robolectric.buildActivity(WebViewActivity.class, opened).setup().get();
        // startsWith allows the portal to add to the URL it loads.
        assertTrue(shadowOf((WebView) portal.findViewById(R.id.webview)).getLastLoadedUrl().startsWith(url));

        // One report with rejected false: the message was shown.
        waitFor(() -> reports().size() == 1);
        BackendStub.Call report = reports().get(0);
        assertEquals("show-1", report.param("msgId"));
        assertEquals("false", report.param("rejected"));
        assertEquals("token-1", report.param("gcmId"));

        notifications.cancelAll();
        // The same msgId delivered again, even after the first notification was cleared, posts
        // nothing.
        deliver("msgId", "show-1", "timestamp", now(), "msg", "편지가 왔습니다", "url", url);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    /** A link without text, and a message for listed receivers, of whom the stored user is one. */
    @Test
    public void aLinkWithoutTextAndAMessageToTheStoredUserAreShown() throws Exception {
        String url = app.getString(R.string.domain) + "/m/my_letter.php";
        // No title and no text: the title falls back to the app's name.
        deliver("msgId", "link-1", "timestamp", now(), "url", url);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(app.getString(R.string.app_name), shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        notifications.cancelAll();
        app.getSharedPreferences("appSettings", 0).edit().putString("userId", "user1").commit();
        // receiver_ids is a pipe-separated list; the stored user1 is in "user0|user1" but not in
        // "user2".
        deliver("msgId", "to-1", "timestamp", now(), "msg", "두 사람에게", "receiver_ids", "user0|user1");
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        notifications.cancelAll();
        deliver("msgId", "to-2", "timestamp", now(), "msg", "다른 사람에게", "receiver_ids", "user2");
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void staleQuietAndSwitchedOffMessagesAreNotShown() throws Exception {
        // A timestamp eight days old makes the message stale, and it carries no response_required,
        // so it adds no report.
        deliver("msgId", "old-1", "timestamp", String.valueOf(System.currentTimeMillis() / 1000 - 8 * 24 * 3600), "msg", "지난주 알림");
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        PushSettings settings = PushSettings.Companion.getSettings(app);
        settings.setAllowNotification(false);
        settings.saveSettings(app, settings);
        // This message and the quiet-hour one ask for a response, which is why exactly two reports
        // are expected below.
        deliver("msgId", "off-1", "msg", "꺼진 알림", "response_required", "true");
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        settings.setAllowNotification(true);
        settings.setUseDisallowedTerm(true);
        // A window from one hour ago to one hour ahead puts now inside it, whatever the local
        // time.
        settings.setDisallowedTermStart(new java.util.Date(System.currentTimeMillis() - 3600_000));
        settings.setDisallowedTermEnd(new java.util.Date(System.currentTimeMillis() + 3600_000));
        settings.saveSettings(app, settings);
        deliver("msgId", "quiet-1", "msg", "방해 금지 시간 알림", "response_required", "true");
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        waitFor(() -> reports().size() == 2);
        // Asserted again because waitFor does not fail on timeout; both reports say rejected.
        assertEquals(2, reports().size());
        for (BackendStub.Call report : reports()) assertEquals("true", report.param("rejected"));
    }

    @Test
    public void serverStateInMessagesIsStored() throws Exception {
        // A quality value is stored under "streaming:quality", and REQ::REFRESH_COURSE with sc1
        // sets both the course flag and its ".frame" flag.
        deliver("msgId", "state-1", "userId", "user1", "userName", "홍길동", "userFlag", "0",
                "streaming_quality", "MIDDLE", "streaming_protocol", "HLS", "allowOfflinePlay", "true", "REQ::REFRESH_COURSE", "sc1");
        AppSettings settings = AppSettings.Companion.getSettings(app);
        assertEquals("user1", settings.getUserId());
        assertEquals("MIDDLE", settings.getString("streaming:quality"));
        assertTrue(settings.getOfflinePlayAllowed());
        assertTrue(settings.getBoolean("REFRESH_COURSE::sc1"));
        assertTrue(settings.getBoolean("REFRESH_COURSE::sc1.frame"));
        // Receiving user fields sends ACTION_LOGIN as the first broadcast.
        assertEquals(DorleroFirebaseMessagingService.ACTION_LOGIN, shadowOf(app).getBroadcastIntents().get(0).getAction());

        deliver("msgId", "state-2", "REQ::REFRESH_DOWNLOADED_PRODUCT", "true");
        assertTrue(AppSettings.Companion.getSettings(app).getBoolean("REFRESH_DOWNLOADED_PRODUCT"));
        deliver("msgId", "state-3");
        // A message without allowOfflinePlay switches offline play off again.
        assertFalse(AppSettings.Companion.getSettings(app).getOfflinePlayAllowed());
    }

    /** Quiet hours as minutes of the day in the device's zone, also when they run past midnight. */
    @Test
    public void quietHoursAcrossMidnight() {
        TimeZone saved = TimeZone.getDefault();
        try {
            PushSettings settings = new PushSettings();
            // Each case is {hour, minute, 1 if inside}. Against a 22:00 to 07:00 window, 23:30,
            // 2:00 and 6:59 are inside, while 7:00 shows the end is not included.
            int[][] cases = {{23, 30, 1}, {2, 0, 1}, {6, 59, 1}, {7, 0, 0}, {12, 0, 0}, {21, 0, 0}};
            for (int[] c : cases) {
                nowAt(c[0], c[1]);
                // at() reads the current date in the default zone, so the window is rebuilt after
                // each nowAt to stay in the same zone.
                settings.setDisallowedTermStart(at(22, 0));
                settings.setDisallowedTermEnd(at(7, 0));
                assertEquals(c[0] + ":" + c[1], c[2] == 1, settings.isDisallowedTime());
            }
            nowAt(12, 0);
            settings.setDisallowedTermStart(at(9, 0));
            settings.setDisallowedTermEnd(at(18, 0));
            assertTrue(settings.isDisallowedTime());
            nowAt(20, 0);
            settings.setDisallowedTermStart(at(9, 0));
            settings.setDisallowedTermEnd(at(18, 0));
            assertFalse(settings.isDisallowedTime());
        } finally {
            // TimeZone.setDefault changes the whole JVM, so the saved zone is put back even when
            // an assertion fails.
            TimeZone.setDefault(saved);
        }
    }

    /** Makes the device's zone one in which it is now hour:minute. */
    private static void nowAt(int hour, int minute) {
        // Epoch milliseconds modulo one day give the time since midnight UTC.
        long day = 24 * 3600_000L, sinceMidnightUtc = System.currentTimeMillis() % day;
        // The zone offset is the wanted time minus the UTC time, wrapped into [-12h, 12h); at
        // 15:00 UTC, 23:30 gives +8:30 and 2:00 gives -13h, wrapped to +11h, and 15 + 11 is 2:00
        // the next day.
        long offset = Math.floorMod((hour * 60 + minute) * 60_000L - sinceMidnightUtc + day / 2, day) - day / 2;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
    }

    private static java.util.Date at(int hour, int minute) {
        // Seconds and milliseconds keep the current moment's values; only hour and minute are set,
        // in the default zone.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar.getTime();
    }
}
