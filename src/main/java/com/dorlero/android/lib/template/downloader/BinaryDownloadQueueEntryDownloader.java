/*
 * Adapts a BinaryDownloadQueueEntry to FileDownloader. The entry supplies the source URL and the
 * destination path, and each FileDownloader callback is raised again with the entry as its first
 * argument. The configuration calls only store values. start() copies them into the FileDownloader
 * in prepareStart(), works out a resume offset from the bytes already on disk, and passes it to
 * FileDownloader.start(long). with() must come before from(), and from() must come before start()
 * or cancel(), because from() creates the FileDownloader that both of them use.
 */
package com.dorlero.android.lib.template.downloader;

import android.content.Context;

import com.dorlero.android.lib.template.domain.entity.BinaryDownloadQueueEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Response;

public class BinaryDownloadQueueEntryDownloader {

    private OkHttpClient mClient;
    private String mUserName;
    private String mPassword;
    protected Context mContext;
    protected BinaryDownloadQueueEntry mEntry;
    protected FileDownloader mFileDownloader;

    protected OnStartListener mOnStartListener;
    protected OnFailureListener mOnFailureListener;
    /**
     * Each when(OnCompletionListener) call adds one more listener, and they are called in the
     * order they were added. Every other listener kind keeps only the last one set.
     */
    protected List<OnCompletionListener> mOnCompletionListeners = new ArrayList<>();
    private OnProgressListener mOnProgressListener;
    private OnCancelListener mOnCancelListener;

    public static BinaryDownloadQueueEntryDownloader with(Context context) {
        BinaryDownloadQueueEntryDownloader downloader = new BinaryDownloadQueueEntryDownloader();
        downloader.mContext = context;
        return downloader;
    }

    public BinaryDownloadQueueEntryDownloader from(BinaryDownloadQueueEntry entry) {
        // A fresh FileDownloader is created on each call, so calling from() again discards the
        // earlier downloader, and cancel() afterwards reaches only the new one.
        mFileDownloader = FileDownloader.with(mContext);
        mEntry = entry;
        return this;
    }

    public BinaryDownloadQueueEntryDownloader when(OnStartListener listener) {
        mOnStartListener = listener;
        return this;
    }

    public BinaryDownloadQueueEntryDownloader when(OnFailureListener listener) {
        mOnFailureListener = listener;
        return this;
    }

    public BinaryDownloadQueueEntryDownloader when(OnCompletionListener listener) {
        mOnCompletionListeners.add(listener);
        return this;
    }

    public BinaryDownloadQueueEntryDownloader when(OnProgressListener listener) {
        mOnProgressListener = listener;
        return this;
    }

    public BinaryDownloadQueueEntryDownloader when(OnCancelListener listener) {
        mOnCancelListener = listener;
        return this;
    }

    public BinaryDownloadQueueEntryDownloader by(OkHttpClient client) {
        mClient = client;
        return this;
    }
    public BinaryDownloadQueueEntryDownloader credential(String userName, String password) {
        mUserName = userName;
        mPassword = password;
        return this;
    }

    /**
     * Returns before the transfer finishes, because FileDownloader only enqueues the call; the
     * outcome arrives through the listeners on OkHttp's callback thread.
     */
    public BinaryDownloadQueueEntryDownloader start() {

        prepareStart();

        // When the destination already exists, the download resumes from its current length. For
        // example, 10000 bytes on disk requests "bytes=10000-". With a cryptor the first 4096 bytes
        // are the header, so it requests "bytes=5904-"; a file no longer than its header starts
        // over from 0, which replaces it.
        File file = new File(mEntry.getDestination());
        long startPosition = 0;
        if (file.exists()) {
            startPosition = file.length();
            if (mEntry.isCryptorRequired()) {
                startPosition = Math.max(0, startPosition - 4096);
            }
        }

        mFileDownloader.start(startPosition);

        return this;
    }

    /**
     * Listeners are bridged only when they are set, so FileDownloader keeps null for the missing
     * ones and skips them. The final overwrite() lets a download that is not resumed delete an
     * existing destination file instead of failing.
     */
    protected void prepareStart() {
        if (mClient != null) {
            mFileDownloader.by(mClient);
        }

        // Credentials are passed on only as a complete pair. A half-set pair is dropped here, so
        // the fresh FileDownloader builds its plain client.
        if (this.mUserName != null && this.mPassword != null) {
            mFileDownloader.credential(mUserName, mPassword);
        }

        if (mOnStartListener != null) {
            mFileDownloader.when((response, isResume) -> mOnStartListener.onStart(mEntry, response, isResume));
        }

        if (mOnFailureListener != null) {
            // The casts choose the when() overload: the failure, completion and progress listener
            // types each take one argument, so a one-parameter lambda without a cast would be
            // ambiguous.
            mFileDownloader.when((FileDownloader.OnFailureListener) e -> mOnFailureListener.onFailure(mEntry, e));
        }

        // The field starts as an empty list, so this bridge is registered even when there are no
        // completion listeners, and it then loops over nothing.
        if (mOnCompletionListeners != null) {
            mFileDownloader.when((FileDownloader.OnCompletionListener) response -> {
                for (BinaryDownloadQueueEntryDownloader.OnCompletionListener listener : mOnCompletionListeners) {
                    listener.onCompletion(mEntry, response);
                }
            });
        }

        if (mOnProgressListener != null) {
            mFileDownloader.when((FileDownloader.OnProgressListener) progress -> mOnProgressListener.onProgress(mEntry, progress));
        }

        if (mOnCancelListener != null) {
            mFileDownloader.when(() -> mOnCancelListener.onCancel(mEntry));
        }

        mFileDownloader.from(mEntry.getSourceUrl())
                        .to(mEntry.getDestination())
                        .overwrite();
    }

    /**
     * Delegates to FileDownloader, which does nothing if start() has not yet created a call;
     * from() must have run first.
     */
    public void cancel() {
        mFileDownloader.cancel();
    }

    public BinaryDownloadQueueEntry getEntry() {
        return mEntry;
    }


    public interface OnStartListener {
        void onStart(BinaryDownloadQueueEntry entry, Response response, boolean isResume);
    }

    public interface OnFailureListener {
        void onFailure(BinaryDownloadQueueEntry entry, Throwable t);
    }

    public interface OnCompletionListener {
        void onCompletion(BinaryDownloadQueueEntry entry, Response response);
    }

    public interface OnProgressListener {
        void onProgress(BinaryDownloadQueueEntry entry, float progress);
    }

    public interface OnCancelListener {
        void onCancel(BinaryDownloadQueueEntry entry);
    }

}
