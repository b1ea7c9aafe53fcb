/*
 * Robolectric tests that drive MainActivity's start sequence: the permission explanation and the
 * system prompt, the status-bar steps (network, registration, update), the offline and
 * forced-update branches, and the hand-off to WebViewActivity. Each test edits the AppHost
 * backend's JSON before launching, and the checks read those edits on their next call. The static
 * Play services token is set only by newerAppOnTheServer and is cleared after every test. Both
 * helpers expect a launched activity, and answerPermissions also needs the explanation dialog to
 * be on its way.
 */
package com.dorlero.android.dorlero.art;

import static com.dorlero.android.dorlero.art.Screens.dialogText;
import static com.dorlero.android.dorlero.art.Screens.tap;
import static com.dorlero.android.dorlero.art.Screens.text;
import static com.dorlero.android.dorlero.art.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.dorlero.android.lib.template.R;
import com.dorlero.android.lib.template.activity.GenericMainActivity;
import com.dorlero.android.lib.template.domain.entity.AndroidAppVersion;
import com.dorlero.android.lib.template.ingang.activity.DownloadManagerIngangActivity;
import com.dorlero.android.lib.template.settings.AppSettings;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.Completable;

/** J01-J04: the launcher's permission prompt, start checks and update check, and the hand-on to the portal. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewHost.class)
public class MainActivityTest {
    /**
     * The order matters: answerPermissions compares the requested names with this array as lists,
     * so the prompt must ask for these three in exactly this order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * The rule's backend stub serves the JSON under data(); tests change it before a check runs,
     * and callsTo lists the requests made to a path.
     */
    @Rule public final AppHost host = new AppHost();
    /**
     * The same Application that shadowOf(app) reads, so activities the code starts are queued here
     * for getNextStartedActivity.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void noPlayServices() {
        // The token is a static field, so clearing it keeps a Play services token from one test
        // out of the next.
        SystemServices.PlayServicesInstanceId.token = null;
    }

    /** A device with Play services, its push token registered with the server, whose app is newer than this one. */
    private void newerAppOnTheServer(boolean forced) {
        // The device entry's regId is set to this same token, so the registration check finds the
        // device on the server.
        SystemServices.PlayServicesInstanceId.token = "token-1";
        JsonObject device = new JsonObject();
        device.addProperty("regId", "token-1");
        host.backend.data().getAsJsonObject("portal").getAsJsonArray("devices").add(device);
        JsonObject version = host.backend.data().getAsJsonObject("courses").getAsJsonObject("appVersion");
        // 400 is above the installed versionCode (318, per the later test), so the update check
        // offers an update; forced picks between the update-only and the later-or-update dialog.
        version.addProperty("versionCode", 400);
        version.addProperty("version", "4.0.0");
        version.addProperty("isForceUpdate", forced);
    }

    private MainActivity launch(Intent intent) {
        // setup() runs create, start and resume, so the start checks are already under way when
        // this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The user agrees to the explanation, then answers the system's prompt. */
    private void answerPermissions(MainActivity activity, boolean allow) throws InterruptedException {
        // Tapping confirm on the explanation makes the activity start the system's permission
        // prompt, which Robolectric records as a started intent instead of showing it.
        waitFor(() -> dialogText("확인") != null);
        tap(dialogText("확인"));
        Intent prompt = shadowOf(app).getNextStartedActivity();
        String[] asked = prompt.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(asked));
        int[] results = new int[PERMISSIONS.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting before delivering the result means a later permission check also reports
        // granted, not just the result array.
        if (allow) shadowOf(app).grantPermissions(PERMISSIONS);
        // The answer comes back as an activity result carrying the names and per-permission
        // results, the form the prompt's result takes.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void checksRunInOrderAndTheAppLinkIsHandedToThePortal() throws Exception {
        Uri appLink = Uri.parse("dorlero://webview?url=/m/my_page.php");
        MainActivity main = launch(new Intent(app, MainActivity.class).setData(appLink));
        TextView status = main.findViewById(R.id.status_bar);
        assertEquals("앱 실행에 필요한 권한 체크 중...", status.getText().toString());
        // The watcher is added after launch, so the first permission status is not recorded, only
        // the later ones.
        List<String> statuses = new ArrayList<>();
        status.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { statuses.add(s.toString()); }
        });

        answerPermissions(main, true);
        // Without Google Play services the FCM check fails: the app offers to go on regardless.
        waitFor(() -> text(main, "FCM 토큰 등록 확인 오류 무시하고 계속할까요?") != null);
        // The three checks report in this order, and the failed FCM check stops the start before
        // anything else is launched.
        assertEquals(Arrays.asList("네트워크 연결 상태 확인 중...", "앱 등록 확인 중...", "업데이트 확인 중..."), statuses);
        assertNull(shadowOf(app).getNextStartedActivity());

        tap(text(main, "계속"));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(appLink, next.getData());
        // CLEAR_TASK means the launcher is not left under the portal; it also finishes itself.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(main.isFinishing());
        // One completed start counts as one launch in the appSettings preferences.
        assertEquals(1, app.getSharedPreferences("appSettings", Context.MODE_PRIVATE).getInt("launchCount", 0));

        WebViewActivity portal = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        assertEquals("http://localhost:8089/m/my_page.php", shadowOf(Screens.webView(portal)).getLastLoadedUrl());
    }

    @Test
    public void deniedPermissionsAreExplainedOrSentToTheAppSettings() throws Exception {
        MainActivity main = launch(new Intent(app, MainActivity.class));
        // Back leaves the explanation up (cancelling it would end the process).
        waitFor(() -> dialogText("확인") != null);
        // The explanation cannot be cancelled, so back leaves it showing.
        assertFalse(shadowOf(Screens.dialog()).isCancelable());
        Screens.dialog().onBackPressed();
        assertNotNull(dialogText("확인"));
        // With a rationale to show, a denial brings the in-app explanation instead of the settings
        // route.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        answerPermissions(main, false);
        assertNotNull(dialogText("앱 사용을 위해 꼭 필요한 권한들입니다. 허용 후 이용해주세요."));
        tap(dialogText("확인"));

        // "Don't ask again": the system no longer asks, so the user is sent to the app's settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, false);
        answerPermissions(main, false);
        assertNotNull(dialogText("앱 사용을 위해 필요한 권한들이 허용되지 않았습니다. 애플리케이션 설정에서 권한들을 허용해주세요."));
        tap(dialogText("확인"));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // After a denial the status stays at the permission step, and no version request reaches
        // the server, so the later checks never ran.
        assertEquals("앱 실행에 필요한 권한 체크 중...", ((TextView) main.findViewById(R.id.status_bar)).getText().toString());
        assertTrue(host.backend.callsTo("/dorlero/rest/android/getRecentVersion.php").isEmpty());
    }

    @Test
    public void offlineStartBlocksOrOpensTheDownloadBox() throws Exception {
        // Both mobile and Wi-Fi are disconnected; the permissions are granted in advance so no
        // explanation dialog comes first.
        Screens.network(false, false);
        shadowOf(app).grantPermissions(PERMISSIONS);
        // 24 hours ago, the "recently online" value; the second row's 0 makes the last online time
        // far in the past.
        long recently = System.currentTimeMillis() - 24L * 3_600_000;
        String[][] cases = {
                // stored revision, last online, offline play allowed, the message, what the button opens
                {"9", String.valueOf(recently), "true", "앱 데이터를 갱신하기 위하여 네트워크 연결이 필요합니다. 네트워크 연결을 확인 후 다시 실행해주세요.", null},
                {"11", "0", "true", "장시간 네트워크에 연결되지 않았습니다. 네트워크 연결을 확인 후 다시 실행해주세요.", null},
                {"11", String.valueOf(recently), "true", "네트워크에 연결되어 있지 않습니다. 오프라인 상태에서는 다운로드함만 이용가능합니다.", DownloadManagerIngangActivity.class.getName()},
                {"11", String.valueOf(recently), "false", "인터넷에 연결되어 있지 않습니다. 연결 상태를 확인하고 다시 실행해 주십시오.", null},
        };
        for (String[] c : cases) {
            // commit() writes synchronously, so the launch below reads these values.
            app.getSharedPreferences("appSettings", Context.MODE_PRIVATE).edit().putInt("lastExecutedRevision", Integer.parseInt(c[0]))
                    .putLong("lastOnline", Long.parseLong(c[1])).putBoolean("allowOfflinePlay", Boolean.parseBoolean(c[2])).commit();
            MainActivity main = launch(new Intent(app, MainActivity.class));
            waitFor(() -> dialogText(c[3]) != null);
            tap(dialogText("확인"));
            // Every row ends with the launcher finishing once confirm is tapped; only the
            // offline-allowed row (revision 11, recent, true) opens DownloadManagerIngangActivity.
            assertTrue(c[3], main.isFinishing());
            Intent next = shadowOf(app).getNextStartedActivity();
            // getNextStartedActivity removes what it returns, so each row sees only the start it
            // caused.
            assertEquals(c[3], c[4], next == null ? null : next.getComponent().getClassName());
        }
        // Offline starts never reach the update check.
        assertTrue(host.backend.callsTo("/dorlero/rest/android/getRecentVersion.php").isEmpty());
    }

    @Test
    public void aForcedUpdateLeavesOnlyTheUpdateButton() throws Exception {
        MainActivity main = launch(new Intent(app, MainActivity.class));
        // checkAppVersion is private in GenericMainActivity, so reflection calls it directly,
        // apart from the permission flow, and gets its Completable.
        Method checkAppVersion = GenericMainActivity.class.getDeclaredMethod("checkAppVersion");
        checkAppVersion.setAccessible(true);

        // The server's version is the installed one (318): nothing to ask.
        boolean[] done = new boolean[1];
        ((Completable) checkAppVersion.invoke(main)).subscribe(() -> done[0] = true);
        waitFor(() -> done[0]);

        JsonObject version = host.backend.data().getAsJsonObject("courses").getAsJsonObject("appVersion");
        version.addProperty("versionCode", 400);
        version.addProperty("version", "4.0.0");
        version.addProperty("isForceUpdate", true);
        ((Completable) checkAppVersion.invoke(main)).subscribe();
        waitFor(() -> dialogText("업데이트") != null);
        assertNotNull(dialogText("필수 업데이트가 있습니다. 확인을 눌러 새 버전(4.0.0)으로 업데이트 한 후 다시 실행해주세요."));
        // A forced update shows no later button.
        assertNull(dialogText("나중에"));
        tap(dialogText("업데이트"));
        Intent market = shadowOf(app).getNextStartedActivity();
        // The update button opens the store page for this package and finishes the launcher.
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        assertTrue(main.isFinishing());
    }

    /** A forced update holds the start through back and a rotation; updating leaves for the store only. */
    @Test
    @Config(shadows = SystemServices.PlayServicesInstanceId.class)
    public void aForcedUpdateHoldsTheStartUntilTheUserUpdates() throws Exception {
        newerAppOnTheServer(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        answerPermissions(controller.get(), true);
        waitFor(() -> dialogText("업데이트") != null);

        // Back must not dismiss the forced dialog or go on with the start; idling runs anything
        // that back posted.
        Screens.dialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(dialogText("업데이트"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Recreating runs the checks again in the new instance, which shows the dialog again and
        // still starts nothing.
        controller.recreate();
        waitFor(() -> dialogText("업데이트") != null);
        assertNull(shadowOf(app).getNextStartedActivity());

        tap(dialogText("업데이트"));
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        // Updating starts only the store, never the portal.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(controller.get().isFinishing());
    }

    /** The update dialog waits for its answer past the time the server's answers have. */
    @Test
    @Config(shadows = SystemServices.PlayServicesInstanceId.class)
    public void theUpdateDialogWaitsForItsAnswer() throws Exception {
        newerAppOnTheServer(false);
        MainActivity main = launch(new Intent(app, MainActivity.class));
        answerPermissions(main, true);
        waitFor(() -> dialogText("나중에") != null);
        // Real time passes here, not only looper time, and the looper then runs, so the
        // slow-server prompt would show on either clock if the dialog were timed.
        Thread.sleep(7500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(text(main, "서버의 응답이 없거나 너무 느립니다. 무시하고 계속할까요?"));

        tap(dialogText("나중에"));
        // Later lets the start go on, and the launcher finishes after handing on to the portal.
        waitFor(() -> main.isFinishing());
        assertEquals(WebViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theServersAppVersionTravelsInABundle() {
        JsonObject served = host.backend.data().getAsJsonObject("courses").getAsJsonObject("appVersion");
        Bundle bundle = new Bundle();
        // Gson maps the served JSON fields onto AndroidAppVersion, which then crosses a Parcel the
        // way it would between activities.
        bundle.putParcelable("version", new Gson().fromJson(served, AndroidAppVersion.class));
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        // The position is rewound to 0 so reading starts at the bundle's first byte.
        parcel.setDataPosition(0);
        Bundle read = Bundle.CREATOR.createFromParcel(parcel);
        // Without the app's class loader, the bundle cannot rebuild the AndroidAppVersion it
        // holds.
        read.setClassLoader(AndroidAppVersion.class.getClassLoader());
        AndroidAppVersion version = read.getParcelable("version");
        assertEquals(served.get("versionCode").getAsInt(), version.getVersionCode());
        assertEquals(served.get("version").getAsString(), version.getVersion());
        parcel.recycle();
    }
}
