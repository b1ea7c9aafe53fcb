package com.dorlero.android.dorlero.art;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The start command: does the host's part of Android under Robolectric, which is this app's host here.
 * It starts the backend stand-in, launches the manifest's launcher activity (or the activity class or
 * deep link given first), builds every activity the app starts with the intent it was given, runs the
 * steps in order and prints the screen after each; at the end it saves a PNG of the last screen.
 *
 * <pre>mvn -q test -Dtest=Start -Dstart="[activity class | deep link] [; step]..."</pre>
 * Steps: {@code extra:key=value} (on the launch intent), {@code tap:<view id or text>}, {@code menu:<item id>},
 * {@code allow} / {@code deny} (the system's permission prompt), {@code back}, {@code wait:<seconds>},
 * {@code link:<url>} (a tap on a link in the web page), {@code js:<method>(<arg>,...)} (what the web page would call),
 * {@code login:<id>/<password>} (what the portal's login page does with them), {@code wifi} (the device's network
 * becomes Wi-Fi; Robolectric's is mobile data),
 * {@code push:<key>=<value>&...} (a push message with these data keys, values URL-encoded where needed) and
 * {@code token:<token>} (a new push token), both handed to the manifest's messaging service as Firebase would,
 * {@code notification} (a tap on the newest notification).
 * Not run by surefire on its own: its name is not a test's name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = WebViewHost.class)
public class Start {
    /**
     * Without -Dstart: the launcher, answered as a first-time user would: agree to the permission explanation,
     * allow the permissions, and continue past the FCM check, which fails here (its token needs Google Play
     * services), on to the portal.
     */
    static final String FIRST_START = "tap:확인; allow; wait:3; tap:계속; wait:2";

    @Rule public final AppHost host = new AppHost();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Application app;
    private int toasts;
    private Intent permissionPrompt;
    private final Set<Notification> notifications = new HashSet<>();

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        List<String> steps = new ArrayList<>();
        for (String s : System.getProperty("start", FIRST_START).split(";")) if (!s.trim().isEmpty()) steps.add(s.trim());
        boolean target = !steps.isEmpty() && (steps.get(0).contains("://") || !steps.get(0).contains(":") && steps.get(0).contains("."));
        Intent launch = launchIntent(target ? steps.remove(0) : null);
        while (!steps.isEmpty() && steps.get(0).startsWith("extra:")) {
            String[] kv = steps.remove(0).substring(6).split("=", 2);
            launch.putExtra(kv[0], kv[1]);
        }
        startActivity(launch);
        settle(1);
        print("start " + launch);
        for (String step : steps) {
            step(step);
            settle(1);
            print(step);
        }
        screenshot(System.getProperty("start.png", "target/screen.png"));
    }

    private Intent launchIntent(String target) {
        if (target == null) return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (target.contains("://")) return new Intent(Intent.ACTION_VIEW, Uri.parse(target));
        return new Intent().setClassName(app, target);
    }

    private void step(String step) throws Exception {
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        if (step.startsWith("tap:")) {
            View view = find(arg);
            if (view == null) throw new IllegalArgumentException("no view " + arg + " on the screen");
            view.performClick();
        } else if (step.startsWith("menu:")) {
            shadowOf(top()).clickMenuItem(app.getResources().getIdentifier(arg, "id", app.getPackageName()));
        } else if (step.equals("allow") || step.equals("deny")) {
            answerPermissionRequest(step.equals("allow"));
        } else if (step.equals("back")) {
            top().onBackPressed();
        } else if (step.startsWith("wait:")) {
            settle(Double.parseDouble(arg));
        } else if (step.startsWith("link:")) {
            followLink(arg);
        } else if (step.startsWith("js:")) {
            callJavascriptInterface(arg);
        } else if (step.startsWith("login:")) {
            logIn(arg.substring(0, arg.indexOf('/')), arg.substring(arg.indexOf('/') + 1));
        } else if (step.equals("wifi")) {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        } else if (step.startsWith("push:")) {
            Bundle data = new Bundle();
            for (String pair : arg.split("&")) {
                String[] kv = pair.split("=", 2);
                data.putString(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            messagingService(service -> service.onMessageReceived(new RemoteMessage(data)));
        } else if (step.startsWith("token:")) {
            messagingService(service -> service.onNewToken(arg));
        } else if (step.equals("notification")) {
            List<Notification> shown = shadowOf(notificationManager()).getAllNotifications();
            if (shown.isEmpty()) throw new IllegalStateException("no notification");
            shown.get(shown.size() - 1).contentIntent.send();
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** Answers the system's permission prompt for the top activity, as the user would: the prompt's result goes back to it. */
    private void answerPermissionRequest(boolean allow) {
        if (permissionPrompt == null) throw new IllegalStateException("no permission prompt on the screen");
        String[] asked = permissionPrompt.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[asked.length];
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf(app).grantPermissions(asked);
        shadowOf(top()).receiveResult(permissionPrompt, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        permissionPrompt = null;
    }

    /** What Firebase does with a push message or a new token: starts the manifest's messaging service and hands it over. */
    @SuppressWarnings("unchecked")
    private void messagingService(java.util.function.Consumer<FirebaseMessagingService> delivery) throws ClassNotFoundException {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        String cls = app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
        ServiceController<? extends FirebaseMessagingService> service =
                Robolectric.buildService((Class<? extends FirebaseMessagingService>) Class.forName(cls), event).create();
        delivery.accept(service.get());
        service.destroy();
    }

    private NotificationManager notificationManager() { return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE); }

    /** Runs the main looper and lets background work (network, Rx threads) land, for the given seconds. */
    private void settle(double seconds) throws InterruptedException {
        for (long end = System.currentTimeMillis() + (long) (seconds * 1000); ; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            followActivities();
            if (System.currentTimeMillis() >= end) break;
            Thread.sleep(100);
        }
    }

    /** Builds each activity the app started, and closes the ones that finished, as Android would. */
    private void followActivities() {
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) startActivity(next);
        while (stack.size() > 1 && top().isFinishing()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
            stack.get(stack.size() - 1).restart().resume();
        }
    }

    private void startActivity(Intent intent) {
        String cls = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (cls == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
                if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) permissionPrompt = intent;
                System.out.println("-> started outside the app: " + intent);
                return;
            }
            cls = info.activityInfo.name;
        }
        System.out.println("-> starts " + cls + " " + intent);
        try {
            @SuppressWarnings("unchecked") Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(cls);
            if (!stack.isEmpty()) {
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                    for (ActivityController<?> c : stack) if (!c.get().isDestroyed()) c.pause().stop().destroy();
                    stack.clear();
                } else if (top().getClass() == type && !top().isFinishing() && ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                        || app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP)) {
                    System.out.println("   (single top: to the open " + cls + "'s onNewIntent)");
                    stack.get(stack.size() - 1).newIntent(intent);
                    return;
                } else if (!top().isFinishing()) {
                    stack.get(stack.size() - 1).pause().stop();
                }
            }
            stack.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private Activity top() { return stack.get(stack.size() - 1).get(); }

    private View topWindow() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing()) return dialogs.get(i).getWindow().getDecorView();
        return top().getWindow().getDecorView();
    }

    private View find(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        for (View root : new View[]{topWindow(), top().getWindow().getDecorView()}) {
            View view = id != 0 ? root.findViewById(id) : null;
            if (view == null) view = findByText(root, name);
            if (view != null) return view;
        }
        return null;
    }

    private static View findByText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private void callJavascriptInterface(String call) throws Exception {
        String method = call.substring(0, call.indexOf('('));
        String inside = call.substring(call.indexOf('(') + 1, call.lastIndexOf(')'));
        String[] args = inside.isEmpty() ? new String[0] : inside.split(",", -1);
        WebView webView = findWebView(top().getWindow().getDecorView());
        String name = method.contains(".") ? method.substring(0, method.indexOf('.')) : "android";
        method = method.substring(method.indexOf('.') + 1);
        Object bridge = shadowOf(webView).getJavascriptInterface(name);
        if (bridge == null) throw new IllegalStateException("no JavaScript interface '" + name + "' on the page");
        for (Method m : bridge.getClass().getMethods())
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    Class<?> t = m.getParameterTypes()[i];
                    values[i] = t == int.class ? Integer.valueOf(args[i].trim()) : t == boolean.class ? Boolean.valueOf(args[i].trim()) : args[i];
                }
                System.out.println("<- " + m.invoke(bridge, values));
                return;
            }
        throw new IllegalArgumentException("no method " + method + " with " + args.length + " arguments");
    }

    /**
     * What the portal's login page does with the id and password typed into it: posts them to the site, which
     * answers a token pair, and hands that to the page's bridge, which logs in and reopens the portal.
     */
    private void logIn(String id, String password) throws Exception {
        Request request = new Request.Builder().url(app.getString(com.dorlero.android.lib.template.R.string.domain) + "/mer/oauth/token")
                .post(new FormBody.Builder().add("grant_type", "password").add("username", id).add("password", password).build()).build();
        String token;
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            token = response.body().string();
        }
        Object bridge = shadowOf(findWebView(top().getWindow().getDecorView())).getJavascriptInterface("android");
        if (bridge == null) throw new IllegalStateException("no login page on the screen");
        bridge.getClass().getMethod("oAuthLoginV2", String.class, String.class)
                .invoke(bridge, token, app.getString(com.dorlero.android.lib.template.R.string.domain) + "/m/");
    }

    /** What a tap on a link in the page does: the WebView asks its client, and loads the URL if the client doesn't take it. */
    private void followLink(String url) {
        WebView webView = findWebView(top().getWindow().getDecorView());
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request)) webView.loadUrl(url);
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** The screen: the activity, its visible texts, dialogs, toasts and snackbars, the URL its WebView loaded. */
    private void print(String after) {
        System.out.println("=== after " + after);
        Activity activity = top();
        System.out.println("activity: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        List<String> texts = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), texts);
        System.out.println("texts: " + texts);
        WebView webView = findWebView(activity.getWindow().getDecorView());
        if (webView != null) System.out.println("web view: " + shadowOf(webView).getLastLoadedUrl() + " scripts run: " + ((WebViewHost) Shadow.extract(webView)).scripts);
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) {
                List<String> dialogTexts = new ArrayList<>();
                texts(dialog.getWindow().getDecorView(), dialogTexts);
                System.out.println("dialog: " + dialogTexts);
            }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Notification n : shadowOf(notificationManager()).getAllNotifications())
            if (notifications.add(n))
                System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static void texts(View view, List<String> into) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
    }

    private void screenshot(String file) throws Exception {
        View screen = top().getWindow().getDecorView(), window = topWindow();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (window != screen) {
            canvas.drawColor(Color.argb(96, 0, 0, 0));
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
