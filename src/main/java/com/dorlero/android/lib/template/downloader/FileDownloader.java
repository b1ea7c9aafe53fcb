/*
 * Downloads one URL into a file with OkHttp, either from the start or, given a byte offset, by
 * sending a Range request and appending to the existing file. A builder chain of with(), from()
 * and to() is required before start(), which builds or reuses a client, creates a Call and
 * enqueues it. The callback checks the status and free space, prepares the destination and streams
 * the body to disk. A network interceptor wraps each response body so that every read reports
 * cumulative bytes to mProgressListener, which turns them into progress and completion calls. The
 * protected onDownload* hooks run alongside the public listeners for subclasses to override.
 */
package com.dorlero.android.lib.template.downloader;

import android.content.Context;
import android.widget.Toast;

import com.dorlero.libdoyacutils.DYLegacyLog;
import com.dorlero.libdoyacutils.UtilityFunctions;
import com.dorlero.libdoyacutils.security.CredentialedClientBuilder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class FileDownloader {

    private static final String TAG = "FileDownloader";

    /**
     * Set by by() or filled in by makeClient() during start(); once it is set, later starts reuse
     * it.
     */
    private OkHttpClient mClient;
    private Call mCall;

    private Request mRequest;

    private String mUserName;
    private String mPassword;

    protected Context mContext;
    protected File mDestination;

    protected OnStartListener mOnStartListener;
    protected OnFailureListener mOnFailureListener;
    protected OnCompletionListener mOnCompletionListener;
    private OnProgressListener mOnProgressListener;
    private OnCancelListener mOnCancelListener;

    /**
     * Bytes already on disk when a Range request is made; it stays 0 for a full download. It
     * decides in onResponse whether to append, and how far along the whole file the progress
     * updates are.
     */
    private long mStartContentLength = 0;

    /**
     * When false, a full download fails if the destination already exists; when true, that file is
     * deleted first.
     */
    private boolean mOverwrite;

    public static FileDownloader with(Context context) {
        FileDownloader downloader = new FileDownloader();
        downloader.mContext = context;
        return downloader;
    }

    /**
     * Builds a GET request; a malformed URL makes Request.Builder.url() throw here rather than in
     * start().
     */
    public FileDownloader from(String fileUrl) {
        DYLegacyLog.e(TAG, "fileUrl ==>> " + fileUrl);
        mRequest = new Request.Builder().url(fileUrl)
                .addHeader("Content-Type","application/json")
                .build();
        return this;
    }

    public FileDownloader from(Request request) {
        mRequest = request;
        return this;
    }

    public FileDownloader to(File file) {
        mDestination = file;
        return this;
    }

    public FileDownloader to(String filePath) {
        mDestination = new File(filePath);
        return this;
    }

    public FileDownloader when(OnStartListener listener) {
        mOnStartListener = listener;
        return this;
    }

    public FileDownloader when(OnFailureListener listener) {
        mOnFailureListener = listener;
        return this;
    }

    public FileDownloader when(OnCompletionListener listener) {
        mOnCompletionListener = listener;
        return this;
    }

    public FileDownloader when(OnProgressListener listener) {
        mOnProgressListener = listener;
        return this;
    }

    public FileDownloader when(OnCancelListener listener) {
        mOnCancelListener = listener;
        return this;
    }

    public FileDownloader by(OkHttpClient client) {
        mClient = client;
        return this;
    }

    public FileDownloader overwrite() {
        mOverwrite = true;
        return this;
    }

    public FileDownloader overwrite(boolean overwrite) {
        mOverwrite = overwrite;
        return this;
    }

    public FileDownloader credential(String userName, String password) {
        mUserName = userName;
        mPassword = password;
        return this;
    }

    public FileDownloader start() {
        return start(0);
    }

    /**
     * Checks the three required settings in setup order and throws IllegalStateException for the
     * first one missing. It then enqueues the call and returns at once, so results arrive only
     * through the hooks and listeners.
     */
    public FileDownloader start(long fromBytePosition) {
        if (mContext == null) {
            throw new IllegalStateException("mContext가 설정되지 않았습니다. FileDownloader.with() 메서드가 호출되었는지 체크하세요.");
        }
        if (mRequest == null) {
            throw new IllegalStateException("mRequest가 설정되지 않았습니다. FileDownloader.from() 메서드가 호출되었는지 체크하세요.");
        }
        if (mDestination == null) {
            throw new IllegalStateException("mDestination이 설정되지 않았습니다. FileDownloader.to() 메서드가 호출되었는지 체크하세요.");
        }

        // A positive offset asks the server for the rest of the file, for example 10000 gives
        // "bytes=10000-". The offset is remembered so the response is appended and progress counts
        // those bytes as already done. Zero or a negative value requests the whole file.
        if (fromBytePosition > 0) {
            mRequest = mRequest.newBuilder().addHeader("Range", "bytes=" + String.valueOf(fromBytePosition) + "-").build();
            mStartContentLength = fromBytePosition;
        }

        // mCall must exist before onDownloadStart() enqueues it and before cancel() can reach it.
        mClient = makeClient();
        mCall = mClient.newCall(mRequest);

        onDownloadStart();

        return this;
    }

    /**
     * Before start() there is no call, so nothing is cancelled and no cancel listener fires.
     * Otherwise both the hook and the listener run right away, whether or not the transfer had
     * already ended.
     */
    public void cancel() {
        if (mCall == null) return;
        mCall.cancel();
        onDownloadCancel();
        if (mOnCancelListener != null) {
            mOnCancelListener.onCancel();
        }
    }

    protected void onDownloadStart() {
        // Transport failures arrive in onFailure. Anything thrown while handling a response,
        // including by writeToFile, is caught below and reported the same way, hook first and then
        // listener.
        mCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onDownloadFailure(e);
                if (mOnFailureListener != null) {
                    mOnFailureListener.onFailure(e);
                }
            }
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    for (String s : response.headers().names()) {
                        DYLegacyLog.e(TAG, s + " >>> " + response.header(s));
                    }

                    // For a Range response this is the remaining length, not the full file size,
                    // so the free-space check below covers only the bytes still to come; -1 means
                    // the server gave no length.
                    long contentLength = response.body().contentLength();

                    // 404 is rejected as an invalid URL. The toast is skipped for ".vtt" URLs, but the
                    // failure is still reported. Any other error status fails the download too.
                    if (response.code() == 404) {
                        if (!mRequest.url().toString().contains(".vtt")) {
                            UtilityFunctions.showToast(mContext, "다운로드 URL이 올바르지 않습니다.", Toast.LENGTH_LONG);
                        }
                        throw new InvalidURLException("다운로드 URL이 올바르지 않습니다. url ==>> " + mRequest.url().toString(), mRequest.url().toString());
                    }
                    if (!response.isSuccessful()) {
                        throw new IOException("다운로드에 실패했습니다. (" + response.code() + ")");
                    }

                    // This check fails the download before prepareDestination runs, so an existing
                    // destination file is left untouched.
                    if (contentLength > UtilityFunctions.computeFreeSpace()) {
                        UtilityFunctions.showToast(mContext, "용량이 너무 커서 다운로드 불가!!", Toast.LENGTH_LONG);
                        throw new IOException("저장 용량이 부족하여 다운로드가 불가능합니다.");
                    }

                    // Only a Range request (positive start offset) appends to the destination; a
                    // full body replaces it, as overwrite allows.
                    boolean resume = mStartContentLength > 0;
                    if (!resume) {
                        prepareDestination();
                    }

                    if (mOnStartListener != null) {
                        mOnStartListener.onStart(response, resume);
                    }

                    DYLegacyLog.e(TAG, "resume ===>>> " + resume);

                    writeToFile(response, resume);
                }  catch (Exception e) {
                    onDownloadFailure(e);
                    if (mOnFailureListener != null) {
                        mOnFailureListener.onFailure(e);
                    }
                }
            }
        });
    }

    /**
     * Empty hooks for subclasses. The progress interceptor drives onDownloadComplete and
     * onDownloadProgress, and the call's outcome drives onDownloadFailure and onDownloadCancel.
     */
    protected void onDownloadComplete(long contentLength) {}
    protected void onDownloadProgress(long bytesRead, long contentLength) {}
    protected void onDownloadFailure(Exception e) {

    }
    protected void onDownloadCancel() {}

    /**
     * Copies the body in 2048-byte chunks. With resume the stream opens in append mode, so the new
     * bytes follow the ones already on disk. Reading the body is what drives the progress
     * interceptor's updates.
     */
    protected void writeToFile(Response response, boolean resume) throws IOException {
        InputStream input = new BufferedInputStream(response.body().byteStream());
        OutputStream output = new FileOutputStream(mDestination, resume);
        byte[] data = new byte[2048];
        while (true) {
            int count = input.read(data);
            if (count == -1) {
                break;
            }
            output.write(data, 0, count);
        }
        output.flush();
        output.close();
        input.close();

        response.body().close();

        // The listener fires only after the file is flushed and closed, so it can read the
        // complete file.
        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(response);
        }
    }

    /**
     * A missing destination needs nothing. An existing one is deleted when overwrite is on;
     * otherwise the download fails before any byte is written.
     */
    private void prepareDestination() throws IOException {
        if (mDestination.exists()) {
            if (mOverwrite) {
                if (mDestination.delete() == false) {
                    throw new IOException("파일 덮어쓰기에 실패했습니다.");

                }
            }
            else {
                throw new IOException("다운로드할 파일의 경로에 이미 파일이 존재합니다. 경로: " + mDestination.getPath());
            }
        }
    }


    /**
     * A client given through by() is returned as it is, without this instance's progress
     * interceptor, so progress updates and onDownloadComplete come only from clients built here.
     * Otherwise a plain client is built when neither credential is set and a credentialed client
     * when both are; a half-set pair throws.
     */
    private OkHttpClient makeClient() {

        if (mClient != null)
            return mClient;

        if (this.mUserName == null && this.mPassword == null) {

            // Reads on the plain client time out after two minutes, and on the credentialed client
            // below after one minute.
            return new OkHttpClient.Builder()
                    .addNetworkInterceptor(mProgressNetworkInterceptor)
                    .readTimeout(2, TimeUnit.MINUTES)
                    .build();
        }
        else if (this.mUserName == null) {
            throw new IllegalStateException("mUserName 값이 지정되지 않았습니다. {mUserName=" + mUserName + ", mPassword=****}");
        }
        else if (this.mPassword == null) {
            throw new IllegalStateException("mPassword 값이 지정되지 않았습니다. {mUserName=" + mUserName + ", mPassword=" + mPassword + "}");
        }
        else {
            return new CredentialedClientBuilder()
                    .setUserName(mUserName)
                    .setPassword(mPassword)
                    .create()
                    .addNetworkInterceptor(mProgressNetworkInterceptor)
                    .readTimeout(1, TimeUnit.MINUTES)
                    .build();
        }
    }

    private interface ProgressListener {
        void update(long bytesRead, long contentLength, boolean done);
    }

    /**
     * Wraps a response body so that every read through source() reports the running byte count;
     * the content type and length pass through unchanged.
     */
    private static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody responseBody;
        private final ProgressListener progressListener;
        private BufferedSource bufferedSource;

        ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // Created lazily and cached, so repeated source() calls share one counting stream and
            // its running total.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }
    }

    /**
     * Turns raw byte counts into hook and listener calls. It runs on every read, so progress is
     * reported many times per download. The end-of-stream read reports done and triggers
     * onDownloadComplete instead of progress.
     */
    private ProgressListener mProgressListener = new ProgressListener() {

        boolean firstUpdate = true;
        String lastMessage = "";

        @Override public void update(long bytesRead, long contentLength, boolean done) {
            if (done) {
                System.out.println("completed");
                onDownloadComplete(contentLength);

            } else {
                if (firstUpdate) {
                    firstUpdate = false;
                    if (contentLength == -1) {
                        DYLegacyLog.e(TAG, "content-length: unknown");
                    } else {
                        DYLegacyLog.e(TAG, "content-length: " + contentLength);
                    }
                }

                // With an unknown length of -1 no fraction can be formed, so no progress is
                // reported at all.
                if (contentLength != -1) {
                    onDownloadProgress(bytesRead, contentLength);

                    if (mOnProgressListener != null) {
                        // The fraction covers the whole file, including bytes from an earlier run.
                        // For example, 5904 bytes on disk, 10000 remaining and 2500 read gives
                        // 8404 / 15904, about 0.53.
                        mOnProgressListener.onProgress((float)(mStartContentLength + bytesRead) / (float)(mStartContentLength + contentLength));
                    }

                    StringBuilder message = new StringBuilder();
                    message.append(mRequest.url().toString());
                    message.append(": ");
                    // This logged percentage counts only this response's bytes, so the same
                    // example logs 25%.
                    message.append((100 * bytesRead) / contentLength);
                    message.append("% done");
                    String msg = message.toString();
                    DYLegacyLog.v(TAG, msg);

                    if (!lastMessage.equals(msg)) {
                        lastMessage = msg;
                    }
                }
            }


        }
    };

    /**
     * Installed as a network interceptor, so the wrapped body is what onResponse and writeToFile
     * read; each network response gets its own ProgressResponseBody.
     */
    private Interceptor mProgressNetworkInterceptor = new Interceptor() {
        @Override public Response intercept(Chain chain) throws IOException {
            Response originalResponse = chain.proceed(chain.request());
            return originalResponse.newBuilder()
                    .body(new ProgressResponseBody(originalResponse.body(), mProgressListener))
                    .build();
        }
    };

    public interface OnStartListener {
        void onStart(Response response, boolean isResume);
    }

    public interface OnFailureListener {
        void onFailure(Throwable t);
    }

    public interface OnCompletionListener {
        void onCompletion(Response response);
    }

    public interface OnProgressListener {
        void onProgress(float progress);
    }

    public interface OnCancelListener {
        void onCancel();
    }

    public static class InvalidDownloadException extends Exception {
        public InvalidDownloadException(String message) {
            super(message);
        }
        public InvalidDownloadException(String message, Throwable cause) {
            super(message, cause);
        }
        public InvalidDownloadException(Throwable cause) {
            super(cause);
        }
    }
}
