/*
 * Drives WebViewActivity under Robolectric, with the WebViewHost shadow and the AppHost rule
 * around every test. Each test opens the portal through Screens.portal, then works the WebView's
 * clients directly (shouldOverrideUrlLoading, onPageStarted, onCreateWindow) and checks what came
 * out: the shadow WebView's last loaded URL and headers, CookieManager cookies, the next started
 * intent, dialogs and toasts. getNextStartedActivity removes the intent it returns, so each test
 * reads one intent per action, in order, before the next action. The helpers request and
 * openWindow build the inputs that a real WebView would pass to those clients.
 */
package com.dorlero.android.dorlero.art;

import static com.dorlero.android.dorlero.art.Screens.dialogText;
import static com.dorlero.android.dorlero.art.Screens.page;
import static com.dorlero.android.dorlero.art.Screens.tap;
import static com.dorlero.android.dorlero.art.Screens.portal;
import static com.dorlero.android.dorlero.art.Screens.text;
import static com.dorlero.android.dorlero.art.Screens.waitFor;
import static com.dorlero.android.dorlero.art.Screens.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.contract.ActivityResultContracts;

import com.dorlero.android.lib.template.R;
import com.dorlero.android.lib.template.activity.NoNetworkConnectionActivity;
import com.dorlero.android.lib.template.utils.OAuthHandler;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J05-J07, J13, J14: the web portal's start, its cookies, where links and new windows go, payment returns and push dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewHost.class)
public class WebViewActivityTest {
    /**
     * Every expected URL and cookie lookup is built from this string, so the checks depend on an
     * exact match of scheme, host and port.
     */
    private static final String DOMAIN = "http://localhost:8089";

    /**
     * JUnit wraps each test in this rule.
     */
    @Rule public final AppHost host = new AppHost();
    /**
     * The activity and the checks share this application; shadowOf(app) reads the intents that the
     * activity starts through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theFirstPageCarriesTheVersionHeadersAndCookiesAndTheLoadingSignsGo() throws Exception {
        WebViewActivity activity = portal(new Intent(app, WebViewActivity.class)).get();
        WebView webView = webView(activity);
        // The portal loads "/m/" with registerInstallHistory=false and version=318 added; the same
        // 318 must show up in the header and in the cookie below.
        assertEquals(DOMAIN + "/m/?registerInstallHistory=false&version=318", shadowOf(webView).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(webView).getLastAdditionalHttpHeaders();
        assertEquals("318", headers.get("DY-Android-App-Version"));
        // Only the header's presence is checked, because its value depends on whether a push token
        // exists.
        assertTrue(headers.containsKey("DY-Google-Instance-Id"));
        String cookies = CookieManager.getInstance().getCookie(DOMAIN + "/m/");
        // The cookie string is the failure message, so a failure shows the actual cookies. An
        // empty "gcmId=" still counts, since the check only looks for the substring.
        assertTrue(cookies, cookies.contains("androidAppVersion=318") && cookies.contains("gcmId="));
        assertTrue(shadowOf(webView).getJavascriptInterface("android") != null);

        // The page has finished: the loading dialog and the loading snackbar are gone.
        assertTrue(activity.isWebViewPageFinished());
        // The loading fragment is still attached after the page finishes; only its dialog and the
        // snackbar text have to be gone.
        assertTrue(activity.getLoadingFragment() != null);
        assertNull(dialogText(app.getString(R.string.loading_page)));
        // The snackbar can disappear after the page has finished, so waitFor polls instead of
        // asserting once.
        waitFor(() -> text(activity, "페이지를 불러오는 중입니다.") == null);

        // From the menu, my_letter loads with gcmId left empty, and without the version query that
        // the first page carries.
        shadowOf(activity).clickMenuItem(R.id.my_letter);
        assertEquals(DOMAIN + "/m/my_letter.php?gcmId=", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void theCookiesHoldTheTokens() throws Exception {
        // The JSON from Screens.issueTokens must contain access_token and refresh_token.
        JsonObject tokens = JsonParser.parseString(Screens.issueTokens()).getAsJsonObject();
        String access = tokens.get("access_token").getAsString(), refresh = tokens.get("refresh_token").getAsString();
        OAuthHandler.TokenUtils tokenUtils = OAuthHandler.getInstance(app).tokenUtils();
        // expiresIn takes an absolute time in milliseconds: now + 3,600,000 makes the token valid
        // for one more hour.
        tokenUtils.accessToken(access).refreshToken(refresh).expiresIn(System.currentTimeMillis() + 3_600_000);

        ActivityController<WebViewActivity> controller = portal(new Intent(app, WebViewActivity.class));
        // The refresh token reaches the site through the laravelPassport refresh cookie before any
        // page is checked.
        assertTrue(CookieManager.getInstance().getCookie(DOMAIN).contains("auth._token_refresh.laravelPassport=" + refresh));
        assertEquals(access, tokenUtils.accessToken());

        // Back on the portal after the access token has run out: it is dropped and the page reloads.
        tokenUtils.expiresIn(System.currentTimeMillis() - 1000);
        // A pause followed by a resume stands for coming back to the portal; the expired token
        // must lead to exactly one reload and the loading toast.
        controller.pause().resume();
        assertEquals(1, page(controller.get()).getReloadInvocations());
        assertEquals("페이지를 불러오는 중입니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(access.equals(tokenUtils.accessToken()));
        // The dropped access token must be gone from both the stored tokens and the site's
        // cookies.
        assertFalse(CookieManager.getInstance().getCookie(DOMAIN).contains(access));

        // The site's login left new tokens in its cookies: the app keeps them when the page has finished.
        CookieManager.getInstance().setCookie(DOMAIN, "auth._token_refresh.laravelPassport=R2; Path=/");
        // The cookie holds "Bearer%20A2"; the wait below expects the stored token to be just "A2".
        CookieManager.getInstance().setCookie(DOMAIN, "auth._token.laravelPassport=Bearer%20A2; Path=/");
        // Loading a page makes the activity read the cookies once the page finishes; waitFor
        // covers that delay.
        controller.get().loadUrl(DOMAIN + "/m/my_page.php");
        waitFor(() -> "A2".equals(tokenUtils.accessToken()));
        assertEquals("R2", tokenUtils.refreshToken());
    }

    @Test
    public void eachKindOfLinkGoesWhereTheRulesSay() throws Exception {
        WebViewActivity activity = portal(new Intent(app, WebViewActivity.class)).get();
        WebView webView = webView(activity);
        // The query the portal adds to URLs it loads itself, as in the "loaded" row.
        String query = "?registerInstallHistory=false&version=318";
        // One row per link: the URL, "y" if it arrives as a redirect (which also turns off
        // hasGesture in request), and the expected result as worked out in the loop.
        String[][] links = {
                // link, redirect, where it goes: "page" (the WebView loads it), an activity with its url, or an app
                {DOMAIN + "/m/my_letter.php", "n", "WebViewActivity " + DOMAIN + "/m/my_letter.php" + query},
                {DOMAIN + "/dorlero/downloadFile.php?no=3", "n", "page"},
                {DOMAIN + "/m/notification.php", "y", "loaded " + DOMAIN + "/m/notification.php" + query},
                {"https://www.example.com/news", "n", "page"},
                {DOMAIN + "/mer/oauth/login", "n", "page"},
                {DOMAIN + "/m/lecture.php?mobile_pc=y", "n", "android.intent.action.VIEW " + DOMAIN + "/m/lecture.php?mobile_pc=y"},
                {DOMAIN + "/upFolder/intro.mp4", "n", "android.intent.action.VIEW " + DOMAIN + "/upFolder/intro.mp4"},
                {DOMAIN + "/doyacplayer/rc12/3.mp4", "n", "FullscreenPlayerIngangActivity " + DOMAIN + "/doyacplayer/rc12/3.mp4"},
                {DOMAIN + "/doyacplayer/rc12/3.mp4?t=download", "n", "DownloadManagerIngangActivity " + DOMAIN + "/doyacplayer/rc12/3.mp4?t=download"},
                {DOMAIN + "/video/sample.mp4", "n", "PopUpActivity " + DOMAIN + "/video/sample.mp4"},
                {"tel:0212345678", "n", "android.intent.action.VIEW tel:0212345678"},
                {"kakaolink://send?appkey=1", "n", "android.intent.action.VIEW kakaolink://send?appkey=1"},
                {"intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end", "n", "android.intent.action.VIEW zxing://scan/"},
        };
        for (String[] link : links) {
            // The return value says whether the app took the link (true) or let the WebView load
            // it (false).
            boolean taken = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(link[0], "y".equals(link[1])));
            Intent next = shadowOf(app).getNextStartedActivity();
            String went = next == null ? (taken ? "loaded " + shadowOf(webView).getLastLoadedUrl() : "page")
                    : next.getComponent() != null ? next.getComponent().getShortClassName().replaceAll(".*\\.", "") + " "
                    + (next.getData() != null ? next.getData() : next.getStringExtra("url"))
                    : next.getAction() + " " + next.getData();
            // The URL is the failure message, so a failing row names itself.
            assertEquals(link[0], link[2], went);
            // Every outcome except "page" must come with shouldOverrideUrlLoading returning true.
            assertEquals(link[0], !"page".equals(link[2]), taken);
        }

        Screens.network(false, false);
        // After Screens.network(false, false), even a link to the site's own page is taken and
        // opens NoNetworkConnectionActivity.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(DOMAIN + "/m/my_page.php", false)));
        assertEquals("com.dorlero.android.lib.template.activity.NoNetworkConnectionActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void windowOpenGoesToThePortalAPopUpOrTheBrowser() throws Exception {
        ActivityController<WebViewActivity> controller = portal(new Intent(app, WebViewActivity.class));
        WebView webView = webView(controller.get());

        // A page of the site: the app link to the portal, which the open portal (singleTop) receives and loads.
        WebView window = openWindow(webView, false);
        // A window that is not a dialog, navigated to a page of the site.
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, request(DOMAIN + "/m/notification.php", false));
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals("dorlero://webview?url=" + URLEncoder.encode(DOMAIN + "/m/notification.php", "UTF-8"), link.getDataString());
        ResolveInfo resolved = app.getPackageManager().resolveActivity(link, 0);
        assertEquals(WebViewActivity.class.getName(), resolved.activityInfo.name);
        // singleTop lets controller.newIntent hand the link to the running activity, so the
        // webView captured above is the one that should load it.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, resolved.activityInfo.launchMode);
        controller.newIntent(link);
        assertEquals(DOMAIN + "/m/notification.php", shadowOf(webView).getLastLoadedUrl());

        // Passing dialog as true makes a site page open in PopUpActivity, with its URL in the
        // "url" extra.
        window = openWindow(webView, true);
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, request(DOMAIN + "/m/popup.php", false));
        Intent popUp = shadowOf(app).getNextStartedActivity();
        assertEquals("com.dorlero.android.lib.template.activity.PopUpActivity", popUp.getComponent().getClassName());
        assertEquals(DOMAIN + "/m/popup.php", popUp.getStringExtra("url"));

        window = openWindow(webView, false);
        // Another site's page in a new window goes out as an intent with that URL as its data.
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, request("https://www.example.com/", false));
        assertEquals("https://www.example.com/", shadowOf(app).getNextStartedActivity().getDataString());
        // Another site whose address names the site's host elsewhere is still another site.
        String shared = "https://www.example.com/share?u=" + DOMAIN + "/m/";
        window = openWindow(webView, false);
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, request(shared, false));
        // The site's address appears only in the query here, and the link must still go out
        // unchanged.
        assertEquals(shared, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void aLinkNoAppOnTheDeviceOpensLeavesThePortalRunning() throws Exception {
        WebViewActivity activity = portal(new Intent(app, WebViewActivity.class)).get();
        WebView webView = webView(activity);
        // With checkActivities(true), Robolectric's startActivity throws ActivityNotFoundException
        // for intents that nothing resolves; the checks below show the portal survives that.
        shadowOf(app).checkActivities(true);
        // An app's intent link on a device without it and without a store: the page takes it.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                request("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end", false)));
        // A store link opened in a new window, on a device without a store.
        WebView window = openWindow(webView, false);
        // The store link counts as taken even though nothing can open it, and the activity must
        // not be finishing.
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, request("market://details?id=com.example.scanner", false)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aPageStartedAgainBeforeItFinishedLeavesNoLoadingDialog() throws Exception {
        WebViewActivity activity = portal(new Intent(app, WebViewActivity.class)).get();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, DOMAIN + "/m/my_page.php", null);
        // idle() runs the tasks posted to the main looper, so the loading dialog is on screen
        // before the redirect.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogText(app.getString(R.string.loading_page)) != null);
        // A redirect: the next page starts while the loading dialog shows, and finishes.
        client.onPageStarted(webView, DOMAIN + "/m/my_letter.php", null);
        shadowOf(Looper.getMainLooper()).idle();
        client.onPageFinished(webView, DOMAIN + "/m/my_letter.php");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialogText(app.getString(R.string.loading_page)));
    }

    @Test
    public void backOnAPortalOpenedOfflineAsksToQuit() throws Exception {
        Screens.network(false, false);
        // buildActivity with setup() runs create, start and resume while offline, and
        // NoNetworkConnectionActivity is started at once.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class)).setup().get();
        assertEquals(NoNetworkConnectionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The network is back before the two back presses, and the quit dialog must appear.
        Screens.network(false, true);
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(dialogText("앱을 종료하시겠습니까?") != null);
    }

    @Test
    public void anotherResultReachesItsCallbackOnce() throws Exception {
        WebViewActivity activity = portal(new Intent(app, WebViewActivity.class)).get();
        // A one-element array lets the lambda raise the count.
        int[] results = {0};
        activity.getActivityResultRegistry().register("share", new ActivityResultContracts.StartActivityForResult(), result -> results[0]++)
                .launch(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        // The result goes to the intent started by launch; the count must be exactly 1, so a
        // second delivery would fail the test.
        shadowOf(activity).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        assertEquals(1, results[0]);
    }

    /** What window.open does: the page asks the chrome client for a new window, then navigates it. */
    private static WebView openWindow(WebView webView, boolean dialog) {
        // WebViewTransport is an inner class, so it is created on the opener WebView.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        // The message's obj is the transport; onCreateWindow puts the new window into it and must
        // return true.
        Message message = new Handler(Looper.getMainLooper()).obtainMessage(0, transport);
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, dialog, true, message));
        return transport.getWebView();
    }

    @Test
    public void eachPaymentResultCallsItsFunction() throws Exception {
        ActivityController<WebViewActivity> controller = portal(new Intent(app, WebViewActivity.class));
        // Each return scheme, paired with the script call ending in "Process();" that it should
        // run, or null for none.
        String[][] returns = {
                {"doyacisp://payment?result=success", "doPostProcess();"},
                {"doyacisp://payment?result=cancel", "doCancelProcess();"},
                {"doyacisp://payment?result=fail", "doNoteProcess();"},
                {"doyacpaypin://payment", "doPostProcess();"},
                {"doyacaccount://payment", null},
        };
        for (String[] r : returns) {
            // The payment app opens the scheme; the open portal (singleTop) receives it.
            Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(r[0]));
            ResolveInfo resolved = app.getPackageManager().resolveActivity(back, 0);
            assertEquals(WebViewActivity.class.getName(), resolved.activityInfo.name);
            assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, resolved.activityInfo.launchMode);
            // The page's list of scripts is emptied before each return, so only scripts run for
            // this intent are checked.
            List<String> scripts = page(controller.get()).scripts;
            scripts.clear();
            controller.newIntent(back);
            // Only the first script ending in "Process();" is compared; for doyacaccount none may
            // be run.
            assertEquals(r[0], r[1], scripts.stream().filter(s -> s.endsWith("Process();")).findFirst().orElse(null));
        }
    }

    @Test
    public void thePushDialogsButtonReopensThePortalAtItsUrl() throws Exception {
        // Title, message and url extras make the portal show the push dialog.
        ActivityController<WebViewActivity> controller = portal(new Intent(app, WebViewActivity.class)
                .putExtra("title", "새 강의").putExtra("message", "새 강의가 열렸습니다.").putExtra("url", DOMAIN + "/m/notification.php"));
        waitFor(() -> dialogText("새 강의가 열렸습니다.") != null);
        // The 확인 button starts the portal again instead of loading the page in place.
        tap(dialogText("확인"));
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), again.getComponent().getClassName());
        // The hasPopped extra and FLAG_ACTIVITY_SINGLE_TOP make the running portal receive the
        // intent without showing the dialog again.
        assertTrue(again.getBooleanExtra("hasPopped", false));
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);

        controller.newIntent(again);
        waitFor(() -> controller.get().isWebViewPageFinished());
        // The push URL is loaded with the same version query as the first page.
        assertEquals(DOMAIN + "/m/notification.php?registerInstallHistory=false&version=318", shadowOf(webView(controller.get())).getLastLoadedUrl());
        assertNull(dialogText("새 강의가 열렸습니다."));
    }

    /**
     * A main-frame GET with no headers; a redirect has no user gesture, and any other request has
     * one.
     */
    private static WebResourceRequest request(String url, boolean redirect) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return redirect; }
            public boolean hasGesture() { return !redirect; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }
}
