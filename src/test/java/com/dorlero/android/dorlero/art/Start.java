package com.dorlero.android.dorlero.art;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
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
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorlero.android.lib.template.service.InAppPayService;
import com.dorlero.stub.backend.BackendStub;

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

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
 * {@code tap2:<view id or text>} (a double tap), {@code login:<id>/<password>} (what the portal's login page does with them),
 * {@code wifi} / {@code offline} (the device's network becomes Wi-Fi, or none; Robolectric's is mobile data),
 * {@code launch[:<activity class | deep link>]} (the app opened again), {@code file:<accept types>} (a file input
 * tapped in the page), {@code pick:[<path>]} (the user's choice in the chooser the app started), {@code download:<url>}
 * (a download link in the page), {@code buy:<productId>} (a purchase on the top screen through the app's billing service),
 * {@code push:<key>=<value>&...} (a push message with these data keys, values URL-encoded where needed) and
 * {@code token:<token>} (the device's push token from now on, as Play services gives it), both handed to the manifest's messaging service as Firebase would,
 * {@code notification} (a tap on the newest notification), {@code running:<package>} (the device runs that app from now on).
 * Not run by surefire on its own: its name is not a test's name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {WebViewHost.class, WebViewHost.CookieSync.class, SystemServices.PlayServicesInstanceId.class, SystemServices.PrintSpooler.class})
public class Start {
    /**
     * Without -Dstart: the launcher on a device with Play services, which hands it a push token, answered as a
     * first-time user would: agree to the permission explanation and allow the permissions; the checks lead on to
     * the portal.
     */
    static final String FIRST_START = "token:device-token-1; tap:확인; allow; wait:3";

    @Rule public final AppHost host = new AppHost();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Application app;
    private int toasts;
    private Intent permissionPrompt, outside;
    private int seenCalls;
    private Bitmap frame;
    private final Set<Notification> notifications = new HashSet<>();

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        List<String> steps = new ArrayList<>();
        for (String s : System.getProperty("start", FIRST_START).split(";")) if (!s.trim().isEmpty()) steps.add(s.trim());
        boolean target = !steps.isEmpty() && (steps.get(0).contains("://") || !steps.get(0).contains(":") && steps.get(0).contains(".")
                || steps.get(0).equals("widgets"));
        Intent launch = launchIntent(target ? steps.remove(0) : null);
        // extras on the launch intent, and the device's network, before the app starts
        while (!steps.isEmpty() && (steps.get(0).startsWith("extra:") || steps.get(0).equals("offline") || steps.get(0).equals("wifi"))) {
            String pre = steps.remove(0);
            if (pre.startsWith("extra:")) {
                String[] kv = pre.substring(6).split("=", 2);
                launch.putExtra(kv[0], kv[1]);
            } else {
                network(pre.equals("wifi"));
            }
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
        if (target.equals("widgets")) return new Intent(app, WidgetsExample.class);
        return new Intent().setClassName(app, target);
    }

    private void step(String step) throws Exception {
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        if (step.startsWith("tap:") || step.startsWith("tap2:")) {
            View view = find(arg);
            if (view == null) throw new IllegalArgumentException("no view " + arg + " on the screen");
            touch(view, step.startsWith("tap2:") ? 2 : 1);
        } else if (step.startsWith("menu:")) {
            shadowOf(top()).clickMenuItem(app.getResources().getIdentifier(arg, "id", app.getPackageName()));
        } else if (step.equals("allow") || step.equals("deny")) {
            answerPermissionRequest(step.equals("allow"));
        } else if (step.equals("back")) {
            top().onBackPressed();
        } else if (step.startsWith("wait:")) {
            SystemServices.runDownloads(app);
            settle(Double.parseDouble(arg));
        } else if (step.startsWith("link:")) {
            followLink(arg);
        } else if (step.startsWith("js:")) {
            callJavascriptInterface(arg);
        } else if (step.startsWith("login:")) {
            logIn(arg.substring(0, arg.indexOf('/')), arg.substring(arg.indexOf('/') + 1));
        } else if (step.equals("wifi") || step.equals("offline")) {
            network(step.equals("wifi"));
        } else if (step.equals("launch") || step.startsWith("launch:")) {
            for (ActivityController<?> c : stack) if (!c.get().isDestroyed()) c.pause().stop().destroy();
            stack.clear();
            permissionPrompt = outside = null;
            startActivity(launchIntent(arg.isEmpty() ? null : arg));
        } else if (step.startsWith("file:")) {
            chooseFile(arg.split(","));
        } else if (step.startsWith("pick:")) {
            if (outside == null) throw new IllegalStateException("no chooser on the screen");
            shadowOf(top()).receiveResult(outside, arg.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    arg.isEmpty() ? null : new Intent().setData(Uri.fromFile(new File(arg).getAbsoluteFile())));
            outside = null;
        } else if (step.startsWith("download:")) {
            WebView webView = findWebView(top().getWindow().getDecorView());
            String type = java.net.URLConnection.guessContentTypeFromName(arg);
            shadowOf(webView).getDownloadListener().onDownloadStart(arg, webView.getSettings().getUserAgentString(), null,
                    type == null ? "application/octet-stream" : type, -1);
        } else if (step.startsWith("buy:")) {
            buy(arg);
        } else if (step.startsWith("push:")) {
            Bundle data = new Bundle();
            for (String pair : arg.split("&")) {
                String[] kv = pair.split("=", 2);
                data.putString(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            messagingService(service -> service.onMessageReceived(new RemoteMessage(data)));
        } else if (step.startsWith("token:")) {
            SystemServices.PlayServicesInstanceId.token = arg;
            messagingService(service -> service.onNewToken(arg));
        } else if (step.startsWith("running:")) {
            ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>(activityManager.getRunningAppProcesses());
            processes.add(new ActivityManager.RunningAppProcessInfo(arg, processes.size() + 1000, new String[] {arg}));
            shadowOf(activityManager).setProcesses(processes);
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
            drawFrame();
            if (System.currentTimeMillis() >= end) break;
            Thread.sleep(100);
        }
    }

    /** The display's part: the top screen is drawn on each pass, as a device draws its frames (a pager's page turn moves on as it is drawn). */
    private void drawFrame() {
        View screen = stack.isEmpty() ? null : top().getWindow().getDecorView();
        if (screen == null || screen.getWidth() == 0 || screen.getHeight() == 0) return;
        if (frame == null || frame.getWidth() != screen.getWidth() || frame.getHeight() != screen.getHeight())
            frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(frame));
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
                else outside = intent;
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
            if (onScreen(dialogs.get(i))) return dialogs.get(i).getWindow().getDecorView();
        return top().getWindow().getDecorView();
    }

    /** A dialog showing over the top activity (one of a screen below stays under it). */
    private boolean onScreen(Dialog dialog) {
        Context context = dialog.getContext();
        while (context instanceof android.content.ContextWrapper && !(context instanceof Activity))
            context = ((android.content.ContextWrapper) context).getBaseContext();
        return dialog.isShowing() && (!(context instanceof Activity) || context == top());
    }

    /**
     * The view a step names: a visible view with that id (id#n: the n-th of them, 1 = first), else one showing that
     * text; of several, those in sight come first (not those of a pager's other page).
     */
    private View find(String name) {
        int n = name.matches(".*#\\d+") ? Integer.parseInt(name.substring(name.lastIndexOf('#') + 1)) : 1;
        if (name.matches(".*#\\d+")) name = name.substring(0, name.lastIndexOf('#'));
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        for (View root : new View[]{topWindow(), top().getWindow().getDecorView()}) {
            List<View> found = new ArrayList<>();
            matching(root, id, name, found);
            if (found.stream().anyMatch(v -> v.getId() == id)) found.removeIf(v -> v.getId() != id);
            List<View> inSight = new ArrayList<>(found);
            inSight.removeIf(v -> !v.getGlobalVisibleRect(new Rect()));
            if (!inSight.isEmpty()) found = inSight;
            if (found.size() >= n) return found.get(n - 1);
        }
        return null;
    }

    private static void matching(View view, int id, String text, List<View> into) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (id != 0 && view.getId() == id || view instanceof TextView && text.contentEquals(((TextView) view).getText())) into.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) matching(((ViewGroup) view).getChildAt(i), id, text, into);
    }

    /**
     * A finger's tap (taps = 2: a double tap) at the centre of the view, scrolled into sight first: touch events
     * dispatched from its window's root reach whatever view lies under the finger, its touch listeners and gesture
     * detectors included, as on a device.
     */
    private void touch(View view, int taps) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < taps; i++, time += 100)
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                MotionEvent event = MotionEvent.obtain(time, action == MotionEvent.ACTION_DOWN ? time : time + 50, action, x, y, 0);
                event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                view.getRootView().dispatchTouchEvent(event);
                event.recycle();
            }
    }

    /** The device's network: Wi-Fi, or none; the app hears of it as Android tells it. */
    private void network(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo info = ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        if (!wifi) shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, state));
        shadowOf(cm).setActiveNetworkInfo(wifi ? info : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** A file input tapped in the page: the WebView asks its chrome client for a file chooser; what the page gets back is printed. */
    private void chooseFile(String[] acceptTypes) {
        WebView webView = findWebView(top().getWindow().getDecorView());
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView,
                uris -> SystemServices.events.add("page got: " + (uris == null ? "null" : Arrays.toString(uris))),
                new WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return acceptTypes; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return null; }
                });
    }

    /**
     * What a screen selling the item would do: binds the app's billing service (the manifest's InAppPayService),
     * launches its billing flow for the product on the top screen, and prints what the service reports.
     */
    @SuppressWarnings("unchecked")
    private void buy(String productId) throws Exception {
        Intent bind = null;
        for (android.content.pm.ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services)
            if (InAppPayService.class.isAssignableFrom(Class.forName(info.name))) bind = new Intent().setClassName(app, info.name);
        if (bind == null) throw new IllegalStateException("no billing service in the manifest");
        ServiceController<? extends InAppPayService> controller =
                Robolectric.buildService((Class<? extends InAppPayService>) Class.forName(bind.getComponent().getClassName()), bind).create();
        InAppPayService service = ((InAppPayService.LocalBinder) controller.get().onBind(bind)).getService();
        List<String> events = SystemServices.events;
        service.getPurchasedSubject().subscribe(v -> events.add("billing: purchased"));
        service.getPendingPurchaseSubject().subscribe(v -> events.add("billing: pending"));
        service.getUserCanceledSubject().subscribe(r -> events.add("billing: cancelled"));
        service.getApprovalSubject().subscribe(v -> events.add("billing: approved"));
        service.getErrorSubject().subscribe(e -> events.add("billing: error " + e.getMessage()), e -> events.add("billing: error " + e.getMessage()));
        service.launchBillingFlow(top(), productId).subscribe(() -> events.add("billing: flow launched for " + productId),
                e -> events.add("billing: error " + e.getMessage()));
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
            if (!response.isSuccessful()) {
                System.out.println("login refused: " + response.code() + " " + token);
                return;
            }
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
        if (webView != null) System.out.println("web view: " + webView.getUrl() + " scripts run: " + ((WebViewHost) Shadow.extract(webView)).scripts);
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (onScreen(dialog)) {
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
        synchronized (SystemServices.events) {
            SystemServices.events.forEach(System.out::println);
            SystemServices.events.clear();
        }
        List<BackendStub.Call> calls;
        synchronized (host.backend.calls) {
            calls = new ArrayList<>(host.backend.calls.subList(seenCalls, host.backend.calls.size()));
            seenCalls = host.backend.calls.size();
        }
        for (BackendStub.Call call : calls) {
            StringBuilder line = new StringBuilder("server: " + call.method + " " + call.path);
            if (!call.params.isEmpty()) line.append(" ").append(call.params);
            call.files.forEach((name, bytes) -> line.append(" ").append(name).append("=<").append(bytes.length).append(" bytes>"));
            System.out.println(line);
        }
    }

    /** The visible texts in order; a check box, switch or radio button as [x] or [ ] before its label (its own text, else the one beside it). */
    private static void texts(View view, List<String> into) {
        if (view.getVisibility() != View.VISIBLE) return;
        String box = view instanceof CompoundButton || view instanceof CheckedTextView ? (((Checkable) view).isChecked() ? "[x]" : "[ ]") : null;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) into.add((box == null ? "" : box + " ") + ((TextView) view).getText());
        else if (box != null && view instanceof TextView) {
            ViewGroup row = (ViewGroup) view.getParent();
            for (int i = 0; i < row.getChildCount(); i++)
                if (row.getChildAt(i) instanceof TextView && !(row.getChildAt(i) instanceof CompoundButton) && into.contains(((TextView) row.getChildAt(i)).getText().toString())) {
                    int label = into.lastIndexOf(((TextView) row.getChildAt(i)).getText().toString());
                    into.set(label, box + " " + into.get(label));
                    box = null;
                }
            if (box != null) into.add(box);
        }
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
