/*
 * Robolectric tests that drive the portal WebViewActivity through the object its page calls as a
 * JavaScript bridge, then check the effects. They cover login, auto-login and logout against the
 * backend stub, the reported version and package, the settings and file-chooser intents, closing
 * the app, and the mobile-data warning before a player page. The AppHost rule resets app
 * singletons and starts the backend stub for each test. The Screens helpers open activities, reach
 * the bridge, read scripts sent to the page and wait for conditions.
 */
package com.dorlero.android.dorlero.art;

import static com.dorlero.android.dorlero.art.Screens.bridge;
import static com.dorlero.android.dorlero.art.Screens.dialogText;
import static com.dorlero.android.dorlero.art.Screens.page;
import static com.dorlero.android.dorlero.art.Screens.tap;
import static com.dorlero.android.dorlero.art.Screens.portal;
import static com.dorlero.android.dorlero.art.Screens.script;
import static com.dorlero.android.dorlero.art.Screens.waitFor;
import static com.dorlero.android.dorlero.art.Screens.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.CookieManager;

import com.dorlero.android.lib.template.ingang.activity.AppSettingActivityIngang;
import com.dorlero.android.lib.template.utils.AccountManager;
import com.dorlero.android.lib.template.utils.OAuthHandler;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J08, J09, J15: what the portal's page calls on the JavaScript interface "android". */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewHost.class)
public class JavaScriptBridgeTest {
    /**
     * Base from which expected URLs and cookie reads are built.
     */
    private static final String DOMAIN = "http://localhost:8089";

    /**
     * A new AppHost runs for each test: before() resets singletons, sets up content providers and
     * media services, and starts the backend stub; after() stops the stub and restores the default
     * proxy selector.
     */
    @Rule public final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void oAuthLoginV2LogsInAndReopensAtMoveToAndLogoutClears() throws Exception {
        WebViewActivity portal = portal(new Intent(app, WebViewActivity.class)).get();
        // A guest: the page is told there is no login to restore.
        bridge(portal).autoLogin();
        assertEquals("androidAutoLoginCallback(false)", script(portal, "androidAutoLoginCallback"));
        assertFalse(new AccountManager(app).canAutoLogin());

        // The refresh token is pulled from the issued token JSON so it can be compared with what
        // the app stores and with the cookie it sets.
        String tokens = Screens.issueTokens();
        String refresh = JsonParser.parseString(tokens).getAsJsonObject().get("refresh_token").getAsString();
        bridge(portal).oAuthLoginV2(tokens, DOMAIN + "/m/my_page.php");
        // A one-element array lets the lambda record the started intent, since a lambda can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(WebViewActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(DOMAIN + "/m/my_page.php", next[0].getStringExtra("url"));
        // Logging in finishes this portal and starts a new one at the moveTo URL, rather than
        // navigating in place.
        assertTrue(portal.isFinishing());
        assertEquals("student1", new AccountManager(app).userId());
        assertEquals(refresh, OAuthHandler.getInstance(app).tokenUtils().refreshToken());

        WebViewActivity reopened = portal(next[0]).get();
        // The reopened page's URL carries a query string after the moveTo path, so only the prefix
        // is compared.
        assertTrue(shadowOf(webView(reopened)).getLastLoadedUrl().startsWith(DOMAIN + "/m/my_page.php?"));
        assertTrue(CookieManager.getInstance().getCookie(DOMAIN).contains("auth._token_refresh.laravelPassport=" + refresh));
        bridge(reopened).autoLogin();
        assertEquals("androidAutoLoginCallback(true)", script(reopened, "androidAutoLoginCallback"));

        // Logout should clear the stored user and refresh token, drop the refresh cookie, and
        // restart the portal with FLAG_ACTIVITY_CLEAR_TASK.
        bridge(reopened).logout();
        assertNull(new AccountManager(app).userId());
        assertNull(OAuthHandler.getInstance(app).tokenUtils().refreshToken());
        String cookies = CookieManager.getInstance().getCookie(DOMAIN);
        // getCookie gives null once no cookie is left for the domain, so either null or a cookie
        // string without the token passes.
        assertTrue(cookies, cookies == null || !cookies.contains(refresh));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void aRefusedLoginLeavesThePortalAsItIs() throws Exception {
        // Rx errors that reach no subscriber go to this handler instead of crashing the test. The
        // list must stay empty, showing the refused login is handled inside its stream.
        List<Throwable> undelivered = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(undelivered::add);
        try {
            WebViewActivity portal = portal(new Intent(app, WebViewActivity.class)).get();
            bridge(portal).oAuthLoginV2("{\"message\":\"invalid_grant\"}", DOMAIN + "/m/my_page.php");
            // After exactly one refresh call, the async chain gets 500 ms to finish before the
            // test checks that nothing changed.
            waitFor(() -> host.backend.callsTo("/mer/oauth/refresh").size() == 1);
            Thread.sleep(500);
            assertEquals(List.of(), undelivered);
            assertFalse(portal.isFinishing());
            assertNull(new AccountManager(app).userId());
        } finally {
            // Resetting in finally keeps this handler from leaking into later tests.
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void thePageReadsTheAppAndOpensSettingsAndClosesTheApp() throws Exception {
        WebViewActivity portal = portal(new Intent(app, WebViewActivity.class)).get();
        // The same version number shows up as version=318 in the player URL checked in the network
        // test.
        assertEquals(318, bridge(portal).getAppVersion());
        assertEquals(app.getPackageName(), bridge(portal).getPackageName());

        bridge(portal).openSetting();
        assertEquals(AppSettingActivityIngang.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        bridge(portal).openApplicationSettingActivity();
        waitFor(() -> true);
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // The page's file chooser picks from the device's images, and videos too.
        bridge(portal).openFileChooser();
        waitFor(() -> true);
        // The started intent wraps the pick intent in EXTRA_INTENT, so its data and type are read
        // from the wrapped one.
        Intent pick = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        assertEquals("image/*", pick.getType());

        bridge(portal).closeApp();
        // closeApp asks first; the portal finishes only after the dialog's confirm button is
        // tapped.
        tap(dialogText("확인"));
        assertTrue(portal.isFinishing());
    }

    @Test
    public void mobileDataAsksFirstAndWifiGoesStraightOn() throws Exception {
        // With mobile data and no Wi-Fi, checkNetwork shows the data-usage warning, and the player
        // URL loads only after it is confirmed.
        Screens.network(true, false);
        WebViewActivity portal = portal(new Intent(app, WebViewActivity.class)).get();
        String player = DOMAIN + "/mobile_ingang/player/play.php?no=7";
        // The loaded URL is the player URL with registerInstallHistory=false and the version
        // appended.
        String loaded = player + "&registerInstallHistory=false&version=318";

        bridge(portal).checkNetwork(player);
        waitFor(() -> dialogText("Wi-Fi에 연결되어 있지 않습니다. 데이터 사용량에 주의하세요.") != null);
        assertFalse(loaded.equals(shadowOf(webView(portal)).getLastLoadedUrl()));
        tap(dialogText("확인"));
        waitFor(() -> loaded.equals(shadowOf(webView(portal)).getLastLoadedUrl()));

        Screens.network(false, true);
        // Loading another page first keeps the later wait from passing on the player URL left over
        // from the first half.
        portal.loadUrl(DOMAIN + "/m/");
        bridge(portal).checkNetwork(player);
        waitFor(() -> loaded.equals(shadowOf(webView(portal)).getLastLoadedUrl()));
        // On Wi-Fi the player loads with no warning dialog shown.
        assertNull(dialogText("Wi-Fi에 연결되어 있지 않습니다. 데이터 사용량에 주의하세요."));
    }
}
