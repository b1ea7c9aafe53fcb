package com.dorlero.android.dorlero.art;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The device's system parts that Robolectric leaves out, for the start command: Play services' push token, the
 * system DownloadManager's downloads and the print spooler. What they report is kept in {@link #events} for the
 * screen's printout. Use with {@code @Config(shadows = {SystemServices.PlayServicesInstanceId.class, SystemServices.PrintSpooler.class})}.
 */
final class SystemServices {
    private SystemServices() {}

    /** What the system reported since the last printout, oldest first. */
    static final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private static final Set<Long> fetched = new HashSet<>();

    /**
     * Play services' part of FirebaseInstanceId: once the device has a token ({@link #token}), the instance id task
     * and getToken hand it to the app; without one, FirebaseInstanceId goes on as it does here (no Play services).
     */
    @Implements(FirebaseInstanceId.class)
    public static class PlayServicesInstanceId {
        static volatile String token;
        @RealObject private FirebaseInstanceId real;

        @Implementation
        public Task<InstanceIdResult> getInstanceId() {
            if (token == null) return reflector(Real.class, real).getInstanceId();
            String id = token;
            return Tasks.forResult(new InstanceIdResult() {
                public String getId() { return "device-instance"; }
                public String getToken() { return id; }
            });
        }

        @Implementation
        public String getToken() {
            return token == null ? reflector(Real.class, real).getToken() : token;
        }

        @ForType(FirebaseInstanceId.class)
        interface Real {
            @Direct Task<InstanceIdResult> getInstanceId();
            @Direct String getToken();
        }
    }

    /**
     * The print spooler: a job handed to PrintManager is laid out and written through its adapter into
     * target/print-N.pdf, on the main thread as the spooler calls an app's adapter.
     */
    @Implements(PrintManager.class)
    public static class PrintSpooler {
        private static int jobs;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            File file = new File("target/print-" + ++jobs + ".pdf");
            new Handler(Looper.getMainLooper()).post(() -> {
                adapter.onStart();
                adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        write(printJobName, adapter, file);
                    }

                    @Override
                    public void onLayoutFailed(CharSequence error) {
                        events.add("print: " + printJobName + " failed in layout: " + error);
                        adapter.onFinish();
                    }
                }, new Bundle());
            });
            return null;
        }

        private static void write(String job, PrintDocumentAdapter adapter, File file) {
            try {
                ParcelFileDescriptor out = ParcelFileDescriptor.open(file,
                        ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
                Handler main = new Handler(Looper.getMainLooper());
                adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, out, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        events.add("print: " + job + ": " + file.length() + " bytes written to " + file);
                        main.post(adapter::onFinish);
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        events.add("print: " + job + " failed: " + error);
                        main.post(adapter::onFinish);
                    }
                });
            } catch (Exception e) {
                events.add("print: " + job + " failed: " + e);
            }
        }
    }

    /**
     * The system DownloadManager's part: each request the app enqueued and that is not fetched yet is fetched from
     * its URL (with its headers) into its destination, its status set to successful or failed, and
     * ACTION_DOWNLOAD_COMPLETE broadcast to the app, as Android does.
     */
    @SuppressWarnings("unchecked")
    static void runDownloads(Application app) throws Exception {
        Field field = ShadowDownloadManager.class.getDeclaredField("requestMap");
        field.setAccessible(true);
        for (Map.Entry<Long, DownloadManager.Request> entry : new ArrayList<>(((Map<Long, DownloadManager.Request>) field.get(null)).entrySet())) {
            if (!fetched.add(entry.getKey())) continue;
            ShadowDownloadManager.ShadowRequest request = Shadow.extract(entry.getValue());
            Request.Builder http = new Request.Builder().url(request.getUri().toString());
            for (Pair<String, String> header : request.getRequestHeaders()) if (header.second != null) http.addHeader(header.first, header.second);
            File destination = new File(request.getDestination().getPath());
            long size = 0;
            int status = DownloadManager.STATUS_FAILED;
            try (Response response = new OkHttpClient().newCall(http.build()).execute()) {
                if (response.isSuccessful()) {
                    destination.getParentFile().mkdirs();
                    try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(destination)) {
                        size = in.transferTo(out);
                    }
                    status = DownloadManager.STATUS_SUCCESSFUL;
                }
                events.add("download: " + request.getUri() + " -> " + destination + ": " + (status == DownloadManager.STATUS_SUCCESSFUL
                        ? "successful, " + size + " bytes" : "failed, HTTP " + response.code()));
            } catch (Exception e) {
                events.add("download: " + request.getUri() + " -> " + destination + ": failed, " + e);
            }
            request.setStatus(status);
            request.setTotalSize(size);
            request.setBytesSoFar(size);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, entry.getKey()));
        }
    }
}
