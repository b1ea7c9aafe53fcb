package com.dorlero.android.lib.template.ingang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorlero.android.dorlero.art.AppHost;
import com.dorlero.android.dorlero.art.WebViewActivity;
import com.dorlero.android.lib.template.ingang.R;
import com.dorlero.android.lib.template.push.PushSettings;
import com.dorlero.android.lib.template.settings.AppSettings;
import com.dorlero.android.lib.template.settings.StreamingQuality;
import com.dorlero.libdoyacutils.DorleroLogger;
import com.dorlero.stub.backend.BackendStub;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/** J28 settings screen (push, quiet hours, streaming quality) and J29 log upload, opened by the setting deep link. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingActivityIngangTest {
    @Rule public AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private AppSettingActivityIngang activity;

    private AppSettingActivityIngang open(String userId) {
        // The token-1 value is the same key that device() looks up in the stub's data. commit
        // writes synchronously, so the activity already sees the value when it launches.
        app.getSharedPreferences("appSettings", 0).edit().putString("gcmId", "token-1").commit();
        // Without a stored userId the streaming quality row stays hidden, as the first two tests
        // check.
        if (userId != null) app.getSharedPreferences("appSettings", 0).edit().putString("userId", userId).commit();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dorlero://setting"));
        // Confirms that the manifest routes the deep link to this activity, then builds the
        // activity directly with the same intent.
        assertEquals(AppSettingActivityIngang.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        return Robolectric.buildActivity(AppSettingActivityIngang.class, link).setup().get();
    }

    /**
     * Polls up to 100 times with 50 ms sleeps, about five seconds in all, and idles the main
     * looper on each pass. It returns quietly when time runs out, so callers assert the condition
     * again afterwards.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns null while the stub's devices object has no entry for token-1, which is why callers
     * wait for it to become non-null.
     */
    private JsonObject device() {
        return host.backend.data().getAsJsonObject("settings").getAsJsonObject("devices").getAsJsonObject("token-1");
    }

    private String syncPath() { return app.getString(R.string.url__fcm_sync_setting); }

    private void tap(int id) { activity.findViewById(id).performClick(); }

    private String text(int id) { return activity.<TextView>findViewById(id).getText().toString(); }

    /**
     * Opens the time picker from the given setter, sets the time and presses the positive button.
     */
    private void pickTime(int setter, int hour, int minute) {
        tap(setter);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void pushOffAndQuietHoursAreStoredAndPosted() throws Exception {
        activity = open(null);
        assertEquals(View.GONE, activity.findViewById(R.id.stream_quality_setter).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.stream_setting_header_text).getVisibility());
        // With no user stored, tapping the user id row starts WebViewActivity and passes the login
        // page as its url query parameter.
        tap(R.id.user_id);
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), app.getPackageManager().resolveActivity(login, 0).activityInfo.name);
        assertEquals(app.getString(R.string.url__login), login.getData().getQueryParameter("url"));

        // Turning notifications off is stored locally at once, but the backend sync arrives later,
        // hence the wait that follows.
        tap(R.id.use_notification);
        assertFalse(PushSettings.Companion.getSettings(app).isAllowNotification());
        waitFor(() -> device() != null);
        assertEquals("0", device().get("allowReceive").getAsString());

        // Together with the notification toggle these make four changes, which matches the four
        // sync requests expected below.
        tap(R.id.disallowed_term_setter);
        pickTime(R.id.disallowed_term_start_setter, 22, 0);
        pickTime(R.id.disallowed_term_end_setter, 7, 30);
        PushSettings stored = PushSettings.Companion.getSettings(app);
        assertTrue(stored.isUseDisallowedTerm());
        Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
        start.setTime(stored.getDisallowedTermStart());
        end.setTime(stored.getDisallowedTermEnd());
        // Times are compared as minutes since midnight: 22:00 is 1320 and 7:30 is 450.
        assertEquals(22 * 60, start.get(Calendar.HOUR_OF_DAY) * 60 + start.get(Calendar.MINUTE));
        assertEquals(7 * 60 + 30, end.get(Calendar.HOUR_OF_DAY) * 60 + end.get(Calendar.MINUTE));
        assertEquals("오후 10:00", text(R.id.disallowed_term_start_text));
        assertEquals("오전 7:30", text(R.id.disallowed_term_end_text));
        // The wait accepts four or more, so that a fifth, unexpected request still fails the exact
        // count that follows.
        waitFor(() -> host.backend.callsTo(syncPath()).size() >= 4);
        assertEquals(4, host.backend.callsTo(syncPath()).size());

        tap(R.id.cb_allow_streaming);
        assertTrue(AppSettings.Companion.getSettings(app).isStreamingAllowed());
        waitFor(() -> host.backend.callsTo(syncPath()).size() == 5);
        assertEquals("HIGH", host.backend.callsTo(syncPath()).get(4).param("streamingQuality"));
        // No user is stored in this test, so the sync carries no userId parameter.
        assertNull(host.backend.callsTo(syncPath()).get(4).param("userId"));
    }

    @Test
    public void chosenStreamingQualityIsStoredAndPosted() throws Exception {
        activity = open("user1");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stream_quality_setter).getVisibility());

        tap(R.id.stream_quality_setter);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item is picked by enum ordinal, so the test relies on the dialog listing the
        // qualities in StreamingQuality's declaration order.
        shadowOf(dialog).clickOnItem(StreamingQuality.MIDDLE.ordinal());
        assertEquals(StreamingQuality.MIDDLE, AppSettings.Companion.getSettings(app).getStreamingQuality());
        assertEquals("일반화질", text(R.id.stream_quality_text));

        // The device's stored sync carries the user id, the chosen quality and the player app.
        waitFor(() -> device() != null);
        assertEquals("user1", device().get("userId").getAsString());
        assertEquals("MIDDLE", device().get("streamingQuality").getAsString());
        assertEquals("INTERNAL", device().get("playerApp").getAsString());
    }

    @Test
    public void sendLogsUploadsTheLogFileThenTheDatabaseUnderTheUserId() throws Exception {
        // The logger is created before the line is written, because the test later looks for that
        // line in the uploaded log file.
        DorleroLogger.createInstance(app);
        DorleroLogger.w("SettingsTest", "a line before the report");
        activity = open("user1");
        tap(R.id.textViewSyncDbStructure);
        tap(R.id.textViewSendLog);

        String path = app.getString(R.string.url__log_file_receiver);
        waitFor(() -> "업로드가 완료되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("업로드가 완료되었습니다.", ShadowToast.getTextOfLatestToast());
        // The stub records two uploads in order, the log text first and then the database file,
        // each tagged with the user id.
        List<BackendStub.Call> uploads = host.backend.callsTo(path);
        assertEquals(2, uploads.size());
        assertEquals("user1", uploads.get(0).param("userId"));
        assertTrue(new String(uploads.get(0).files.get("logData"), StandardCharsets.UTF_8).contains("a line before the report"));
        assertEquals("user1", uploads.get(1).param("userId"));
        // ISO-8859-1 maps each byte to one character, so the binary file can be checked against
        // the standard SQLite header text.
        assertTrue(new String(uploads.get(1).files.get("db"), StandardCharsets.ISO_8859_1).startsWith("SQLite format 3"));
        // A successful upload leaves the local log file empty.
        assertEquals(0, new File(app.getApplicationInfo().dataDir, "log/log.log").length());
        assertFalse(shownDialog());
    }

    @Test
    public void aFailedUploadClosesTheProgressAndKeepsTheLog() throws Exception {
        DorleroLogger.createInstance(app);
        DorleroLogger.w("SettingsTest", "kept when the upload fails");
        activity = open(null);
        // Stopping the stub makes the upload fail to connect, which is the case where the progress
        // dialog must close without a toast.
        host.backend.stop();
        tap(R.id.textViewSendLog);
        // The progress dialog is already showing when the tap returns.
        assertTrue(shownDialog());

        waitFor(() -> !shownDialog());
        assertFalse(shownDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
        // The log file keeps its contents when the upload fails.
        assertTrue(new File(app.getApplicationInfo().dataDir, "log/log.log").length() > 0);
    }

    @Test
    public void aRefusedUploadIsNotReportedAsDone() throws Exception {
        activity = open("user1");
        // Answers the upload with HTTP status 500.
        host.backend.on(app.getString(R.string.url__log_file_receiver), call -> {
            call.status = 500;
            return "error";
        });
        tap(R.id.textViewSyncDbStructure);
        tap(R.id.textViewSendLog);
        waitFor(() -> !shownDialog());
        assertFalse(shownDialog());
        // Sleeps and idles once more so that a late success toast would have had time to appear.
        // The latest toast must still be the database sync's message.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("데이터베이스 갱신이 완료되었습니다.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns true only if a dialog Robolectric recorded as shown is still showing, so dismissed
     * progress dialogs do not count.
     */
    private static boolean shownDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) return true;
        return false;
    }
}
