package com.dorlero.android.dorlero.art;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorlero.android.lib.template.ingang.activity.WebViewActivityIngang;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** What the portal's tests look at on the screen, and time for the main looper and the network to move on. */
final class Screens {
    private Screens() {}

    /** Runs the main looper until the condition holds (background work such as network calls may land meanwhile). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 8000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the screen never got there");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the view; the main looper then runs what the tap posted (a dialog's button answers through it). */
    static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last script the app ran in the page that starts with this name, once one has run. */
    static String script(Activity activity, String name) throws InterruptedException {
        waitFor(() -> page(activity).scripts.stream().anyMatch(s -> s.startsWith(name)));
        return page(activity).scripts.stream().filter(s -> s.startsWith(name)).reduce((a, b) -> b).get();
    }

    /** The visible view that shows this text, or null. */
    static View text(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static View text(Activity activity, String text) {
        return text(activity.getWindow().getDecorView(), text);
    }

    /** The view showing this text in the dialog on top, or null. */
    static View dialogText(String text) {
        Dialog dialog = dialog();
        return dialog == null ? null : text(dialog.getWindow().getDecorView(), text);
    }

    /** The dialog on top, or null. */
    static Dialog dialog() {
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--)
            if (ShadowDialog.getShownDialogs().get(i).isShowing()) return ShadowDialog.getShownDialogs().get(i);
        return null;
    }

    /** The portal started with this intent, its first page finished. */
    static ActivityController<WebViewActivity> portal(Intent intent) throws InterruptedException {
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        waitFor(() -> controller.get().isWebViewPageFinished());
        return controller;
    }

    /** The JavaScript interface "android" the page calls. */
    static WebViewActivityIngang.WebViewJavascriptMethodsIngang bridge(Activity activity) {
        return (WebViewActivityIngang.WebViewJavascriptMethodsIngang) shadowOf(webView(activity)).getJavascriptInterface("android");
    }

    /** Which networks the device is connected to. */
    static void network(boolean mobile, boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            boolean on = type == ConnectivityManager.TYPE_MOBILE ? mobile : wifi;
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
    }

    /** What the site's login gets from the server for student1: the token response JSON. */
    static String issueTokens() throws IOException {
        Request request = new Request.Builder().url("http://localhost:8089/mer/oauth/token").post(new FormBody.Builder()
                .add("grant_type", "password").add("username", "student1").add("password", "student1-pass").build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(com.dorlero.android.lib.template.R.id.webview);
    }

    static WebViewHost page(Activity activity) {
        return Shadow.extract(webView(activity));
    }
}
