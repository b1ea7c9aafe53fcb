/*
 * Keeps a download queue in a greenDAO database and downloads its binary files one at a time in an
 * Android service that subclasses complete. Enqueuing stores one DownloadQueueEntry parent row per
 * entity and one BinaryDownloadQueueEntry child row per file. start() picks the oldest unfinished
 * child, applies the network policy, goes foreground and runs a downloader whose callbacks update
 * the row, the notification and registered listeners. A finished file marks its row (and the
 * parent once every child is done) and calls start() again, so the queue drains until start()
 * finds nothing and stops the service. The started flag, the current entry and the current
 * downloader are shared between start(), the callbacks and the cancel paths, and notification
 * buttons reach the service through broadcasts registered in onCreate().
 */
package com.dorlero.android.lib.template.downloader;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.AndroidRuntimeException;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.dorlero.android.lib.template.R;
import com.dorlero.android.lib.template.domain.DatabaseManager;
import com.dorlero.android.lib.template.domain.entity.BinaryDownloadQueueEntry;
import com.dorlero.android.lib.template.domain.entity.BinaryDownloadQueueEntryDao;
import com.dorlero.android.lib.template.domain.entity.DaoSession;
import com.dorlero.android.lib.template.domain.entity.DownloadQueueEntry;
import com.dorlero.android.lib.template.domain.entity.DownloadQueueEntryDao;
import com.dorlero.android.lib.template.settings.AppSettings;
import com.dorlero.libdoyacutils.ConnectionChecker;
import com.dorlero.libdoyacutils.DYLegacyLog;
import com.dorlero.libdoyacutils.DYLog;
import com.dorlero.libdoyacutils.UtilityFunctions;
import com.dorlero.libdoyacutils.security.AESCryptor;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.Single;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Clients bind and use LocalBinder to call it directly. Every method that touches listeners or the
 * database needs onCreate() to have run first, because both are created there. Subclasses can
 * override initDatabaseManager(), _createFileDownloader() and
 * createNotificationContentPendingIntent().
 */
public abstract class DownloadService extends Service {

    /**
     * Sent by the progress notification's cancel button. The receiver reads the parent row id from
     * the extra "DownloadQueueEntryId" and cancels only if that queue is downloading now.
     */
    public static final String ACTION_CANCEL_DOWNLOAD = "ACTION_CANCEL_DOWNLOAD";

    /**
     * Sent by the "cancel all" buttons on the progress and error notifications. It cancels every
     * unfinished queue entry as a user cancel.
     */
    public static final String ACTION_CANCEL_ALL_DOWNLOAD = "ACTION_CANCEL_ALL_DOWNLOAD";

    /**
     * Sent by the error notification's resume button. Its receiver simply calls start() again.
     */
    public static final String ACTION_RETRY_DOWNLOAD = "ACTION_RETRY_DOWNLOAD";

    /**
     * Broadcast after an entity's parent row is inserted. Despite its name, EXTRA_ENTITY_ID
     * carries the generated DownloadQueueEntry row id, not the entity's own id.
     */
    public static final String ACTION_ENTITY_ENQUEUED = "ACTION_ENTITY_ENQUEUED";

    public static final String EXTRA_ENTITY_ID = "entity_id";

    /**
     * Assigned in onCreate() through initDatabaseManager() and closed in onDestroy().
     * getDaoSession() and every query depend on it.
     */
    protected DatabaseManager mDatabaseManager;

    public static final String DATABASE_NAME = "dorlero.db";

    /**
     * All six lists are created in onCreate() as CopyOnWriteArrayList. Callbacks arriving on
     * network threads can then iterate them while other threads add or remove listeners.
     */
    private List<OnDownloadStartListener> mOnDownloadStartListeners;
    private List<OnDownloadProgressListener> mOnDownloadProgressListeners;
    private List<OnDownloadCompletionListener> mOnDownloadCompletionListeners;
    private List<OnDownloadCancelListener> mOnDownloadCancelListeners;
    private List<OnDownloadErrorListener> mOnDownloadErrorListeners;
    private List<OnCallHiddenOnUiListener> mOnCallHiddenOnUiListeners;

    /**
     * Set by cancelDownload() and reset for each new download in makeBinaryDownloadCall(). While
     * it is true, onDownloadFailure() returns at once, so the error that a canceled transfer
     * reports shows no toast or error notification.
     */
    private boolean mCanceledByUser = false;

    /**
     * The binary being downloaded now. start() sets it; completion and failure clear it. start()
     * compares the next candidate with it, and cancelDownload() uses it to decide whether a
     * canceled queue owns the running transfer.
     */
    private BinaryDownloadQueueEntry mCurrentBinaryDownloadQueueEntry;
    /**
     * Kept so that cancelDownload() can stop the running transfer. It is cleared on completion.
     */
    private BinaryDownloadQueueEntryDownloader mCurrentFileDownloader;
    /**
     * Entries start() has launched. Completion removes them. Membership is only logged, so a
     * repeated entry is still downloaded.
     */
    private Set<BinaryDownloadQueueEntry> mBinaryDownloadQueueEntrySet = new HashSet<>();

    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;
    /**
     * showNotification() compares this with the id it is given to choose between startForeground()
     * and a plain notify.
     */
    private int mNotificationId = 0;

    private IBinder mBinder = new LocalBinder();

    /**
     * True from the moment start() launches a download until completion, failure or cancel of the
     * current item. While it is true, start() returns without querying.
     */
    private boolean started;

    /**
     * Written by onDownloadFailure() with the cause of the latest failure, or set by callers
     * directly. It is not cleared when a later download succeeds.
     */
    private Throwable lastError;

    private static final String TAG = "DownloadService";

    public boolean isStarted() {
        return started;
    }

    public Throwable getLastError() {
        return lastError;
    }

    public void setLastError(Throwable throwable) {
        this.lastError = throwable;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        DYLog.Companion.d(TAG, "onBind() called!" );
        return mBinder;
    }

    /**
     * Gives bound clients in the same process direct access to this service instance.
     */
    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    /**
     * Uses the package name as a prefix, so each app built on this class gets its own channel id.
     * Every notification built here uses this channel.
     */
    private String getChannelId() {
        return getPackageName() + "::DOWNLOAD";
    }

    /**
     * Must assign mDatabaseManager; an override that leaves it null breaks getDaoSession() and
     * onDestroy().
     */
    protected void initDatabaseManager() {
        mDatabaseManager = new DatabaseManager(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DYLog.Companion.e(TAG, "DownloadService CREATED!!!!!" );

        // The database comes first because the receivers registered below may call getDaoSession()
        // as soon as they are registered.
        initDatabaseManager();

        mOnDownloadStartListeners = new CopyOnWriteArrayList<>();
        mOnDownloadProgressListeners = new CopyOnWriteArrayList<>();
        mOnDownloadCompletionListeners = new CopyOnWriteArrayList<>();
        mOnDownloadCancelListeners = new CopyOnWriteArrayList<>();
        mOnDownloadErrorListeners = new CopyOnWriteArrayList<>();
        mOnCallHiddenOnUiListeners = new CopyOnWriteArrayList<>();

        // Receivers are not exported, so only broadcasts from this app, such as the PendingIntents
        // built below, reach them.
        ContextCompat.registerReceiver(this, mCancelDownloadIntentReceiver,
                new IntentFilter(ACTION_CANCEL_DOWNLOAD), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, mCancelAllDownloadIntentReceiver,
                new IntentFilter(ACTION_CANCEL_ALL_DOWNLOAD), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, mRetryDownloadIntentReceiver,
                new IntentFilter(ACTION_RETRY_DOWNLOAD), ContextCompat.RECEIVER_NOT_EXPORTED);

        mNotificationManager =  (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Older devices post to the channel id
        // without one.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // No DAO call may happen after this point; a late download callback would hit a closed
        // database.
        mDatabaseManager.close();

        // Each of the three receivers registered in onCreate() is unregistered here. Unregistering
        // a receiver that was never registered throws.
        unregisterReceiver(mCancelDownloadIntentReceiver);
        unregisterReceiver(mCancelAllDownloadIntentReceiver);
        unregisterReceiver(mRetryDownloadIntentReceiver);

        DYLog.Companion.e(TAG, "DownloadService DESTROYED!!!");
    }

    /**
     * Enqueue the entity to be downloaded.
     * @param entity
     */
    public Single<Downloadable> enqueueRx(final Downloadable entity) {

        // The entity builds its list of binaries asynchronously, then _enqueueRx persists it.
        // Nothing is written until the Single is subscribed. Enqueuing does not call start(), so
        // callers must start the queue themselves.
        return entity.makeBinaryDownloadListRx(this)
            .flatMap(
                binaryDownloadQueueEntries ->
                    _enqueueRx(entity, binaryDownloadQueueEntries)
            );

    }
    /**
     * Enqueues the entity and its [binaryDownloadQueueEntries] to be downloaded.
     *
     * @param entity
     * @param binaryDownloadQueueEntries
     */
    @CallSuper
    protected Single<Downloadable> _enqueueRx(final Downloadable entity,
                                              List<BinaryDownloadQueueEntry> binaryDownloadQueueEntries
                                              ) {
        // Runs inside enqueueRx's flatMap, so every insert below happens on the subscriber's
        // thread before the returned Single emits. Database exceptions are thrown out of this call
        // into the Rx chain.
        DYLegacyLog.v("DownloadService", "_enqueue(Downloadable, List<BinaryDownloadQueueEntry>, EnqueueCallback) called!");

        // The target directory is prepared before any row is written, so the downloads started
        // later have a folder to write into.
        readyDirectories(entity);

        // insertOrReplace overwrites the entity's existing row when it is enqueued again. A new
        // parent row is still inserted below each time.
        insertOrReplace(entity);

        DownloadQueueEntry downloadQueueEntry
                = new DownloadQueueEntry(entity);
        // A null title becomes "No title" so the notification built from this row always has text.
        downloadQueueEntry.setTitle(entity.getTitle() != null ? entity.getTitle() : "No title");
        // insert returns the generated row id. That id links every binary below to this parent and
        // is sent in the broadcast.
        long downloadQueueEntryId = getDaoSession().getDownloadQueueEntryDao().insert(downloadQueueEntry);

        Intent intent = new Intent(ACTION_ENTITY_ENQUEUED);
        intent.putExtra(EXTRA_ENTITY_ID, downloadQueueEntryId);
        sendBroadcast(intent);

        // With no binaries, the parent is stamped complete at once. start() then never sees it and
        // isCompleted() counts it as done.
        if(binaryDownloadQueueEntries == null || binaryDownloadQueueEntries.isEmpty()) {
            DYLog.Companion.d("DownloadService", "다운로드할 바이너리 파일이 없음! 업데이트 시도!");

            downloadQueueEntry.setCompleteDate(new Date());
            getDaoSession().update(downloadQueueEntry);

            // Emits the entity unless the subscriber has already disposed.
            return Single.create(emitter -> {
                if(!emitter.isDisposed()) {
                    emitter.onSuccess(entity);
                }
            });
        }

        // Each binary gets the parent id and an enqueue time. start() orders by parent id and then
        // by binary id, so these files download after earlier entities and in list order.
        for (BinaryDownloadQueueEntry binaryDownloadQueueEntry : binaryDownloadQueueEntries) {
            binaryDownloadQueueEntry.setDownloadQueueEntryId(downloadQueueEntryId);
            binaryDownloadQueueEntry.setEnqueuedDate(new Date());
            getDaoSession().getBinaryDownloadQueueEntryDao().insert(binaryDownloadQueueEntry);
        }

        return Single.create(emitter -> {
            if (!emitter.isDisposed()) {
                emitter.onSuccess(entity);
            }
        });

    }
    /**
     * See {@link DownloadService#_enqueueRx(Downloadable, List)}
     *
     * @param entity
     * @param binaryDownloadQueueEntries
     */
    @CallSuper
    @Deprecated
    protected void _enqueue(final Downloadable entity,
                               List<BinaryDownloadQueueEntry> binaryDownloadQueueEntries,
                               @Nullable final EnqueueCallback callback) {
        // Callback form of _enqueueRx with the same steps and order. postEnqueue runs
        // synchronously on the calling thread once the rows are saved, and only when callback is
        // non-null.
        DYLegacyLog.v("DownloadService", "_enqueue(Downloadable, List<BinaryDownloadQueueEntry>, EnqueueCallback) called!");

        readyDirectories(entity);

        insertOrReplace(entity);

        DownloadQueueEntry downloadQueueEntry
                = new DownloadQueueEntry(entity);
        downloadQueueEntry.setTitle(entity.getTitle() != null ? entity.getTitle() : "No title");
        long downloadQueueEntryId = getDaoSession().getDownloadQueueEntryDao().insert(downloadQueueEntry);

        Intent intent = new Intent(ACTION_ENTITY_ENQUEUED);
        intent.putExtra(EXTRA_ENTITY_ID, downloadQueueEntryId);
        sendBroadcast(intent);

        if(binaryDownloadQueueEntries == null || binaryDownloadQueueEntries.isEmpty()) {
            DYLog.Companion.d("DownloadService", "다운로드할 바이너리 파일이 없음! 업데이트 시도!");

            downloadQueueEntry.setCompleteDate(new Date());
            getDaoSession().update(downloadQueueEntry);

            if(callback != null) callback.postEnqueue(entity);
            return;
        }

        for (BinaryDownloadQueueEntry binaryDownloadQueueEntry : binaryDownloadQueueEntries) {
            binaryDownloadQueueEntry.setDownloadQueueEntryId(downloadQueueEntryId);
            binaryDownloadQueueEntry.setEnqueuedDate(new Date());
            getDaoSession().getBinaryDownloadQueueEntryDao().insert(binaryDownloadQueueEntry);
        }

        if(callback != null) callback.postEnqueue(entity);
    }

    public DatabaseManager getDatabaseManager() {
        return mDatabaseManager;
    }

    /**
     * Fails with a NullPointerException before onCreate() or after a subclass leaves
     * mDatabaseManager null.
     */
    public DaoSession getDaoSession() {
        return mDatabaseManager.getDaoSession();
    }

    /**
     * greenDAO picks the DAO by the object's class and returns the row id. An entity class without
     * a registered DAO makes the session throw.
     */
    public long insertOrReplace(Object object) {
        return getDaoSession().insertOrReplace(object);
    }

    public List<DownloadQueueEntry> loadAll() {
        return getDaoSession().getDownloadQueueEntryDao().loadAll();
    }

    public List<BinaryDownloadQueueEntry> loadAllBinaries() {
        return getDaoSession().getBinaryDownloadQueueEntryDao().loadAll();
    }

    /**
     * Matches on the simple class name and entity id, so a parent row counts whether it is
     * complete or not. No matching rows gives false.
     */
    public boolean isEnqueued(Downloadable downloadable) {
        QueryBuilder<DownloadQueueEntry> builder = getDaoSession().getDownloadQueueEntryDao().queryBuilder();
        builder.where(DownloadQueueEntryDao.Properties.EntityType.eq(downloadable.getClass().getSimpleName()),
                DownloadQueueEntryDao.Properties.EntityId.eq(downloadable.getEntityId()));

        List<DownloadQueueEntry> list = builder.list();
        if(list == null) {
            return false;
        }
        for (DownloadQueueEntry downloadQueueEntry : list) {
            if(downloadQueueEntry.getEntityId().equals(downloadable.getEntityId())) return true;
        }
        return false;
    }

    /**
     * A plain file sitting at the directory path is deleted first so mkdirs() can create the
     * folder. Both failures are only logged, so enqueueing continues even if the directory is
     * missing.
     */
    protected void readyDirectories(Downloadable downloadable) {
        File downloadDir = downloadable.getDirectory(this);
        if(downloadDir.exists() && !downloadDir.isDirectory()) {
            boolean deleted = downloadDir.delete();
            if(!deleted) DYLog.Companion.e(TAG, "폴더 삭제 실패!!!");
        }

        if(!downloadDir.exists()) {
            boolean created = downloadDir.mkdirs();
            DYLog.Companion.e(TAG, "downloadDir=" + downloadDir.getPath());
            if(!created) DYLog.Companion.e(TAG, "폴더 생성 실패!!!");
        }
    }

    /**
     * Registers the four callbacks on the downloader and starts it. The returned downloader is
     * kept so it can be canceled. The callbacks update the row captured from start(), not the
     * callback's entry argument, except where the failure path deletes it.
     */
    private BinaryDownloadQueueEntryDownloader makeBinaryDownloadCall(
            final BinaryDownloadQueueEntryDownloader downloader,
            final BinaryDownloadQueueEntry binaryDownloadQueueEntry,
            final int notificationId) {

        // Reset here so that a user cancel of the previous download does not silence failures of
        // this one.
        mCanceledByUser = false;

        return downloader
                .from(binaryDownloadQueueEntry)
                .when((entry, contentLengthResponse, resumed) -> {
                    // The length is stored only for a fresh transfer; a resumed one keeps the
                    // stored value. With a cryptor, 0x1000 is added: a body of 1,000,000 bytes
                    // stores 1,004,096.
                    if (!resumed) {
                        long length = contentLengthResponse.body().contentLength();
                        binaryDownloadQueueEntry.setLength(binaryDownloadQueueEntry.isCryptorRequired() ? length + 0x1000 : length);
                        mDatabaseManager.getDaoSession().update(binaryDownloadQueueEntry);
                    }
                })
                .when(new BinaryDownloadQueueEntryDownloader.OnProgressListener() {
                    // Notifies the progress bar only when the integer percentage changes
                    int lastIntProgress = 0;
                    @Override
                    public void onProgress(BinaryDownloadQueueEntry entry, float progress) {
                        // Listeners get every raw progress event. The cast below treats progress
                        // as a fraction where 1.0 is done.
                        for (OnDownloadProgressListener listener : mOnDownloadProgressListeners) {
                            listener.onDownloadProgress(binaryDownloadQueueEntry, progress);
                        }
                        // Example: 0.371 and 0.378 both give 37, so only the first posts a
                        // notification update. This limits notify calls to about 100 per file.
                        int intProgress = (int)(progress * 100);
                        if(lastIntProgress != intProgress) {
                            updateNotificationProgress(notificationId, intProgress);
                            lastIntProgress = intProgress;
                        }
                    }
                })
                .when((BinaryDownloadQueueEntryDownloader.OnCompletionListener) (entry, downloadResponse) -> {
                    /**
                     * md5 값 저장
                     */
                    DYLog.Companion.e( TAG,"완료 이벤트 감지!! entry.sourceUrl=" + binaryDownloadQueueEntry.getSourceUrl());
                    // The on-disk size is read only for the logs below and does not affect the
                    // outcome.
                    long contentLength = new File(binaryDownloadQueueEntry.getDestination()).length();
                    DYLog.Companion.e( TAG,"contentLength ====>>>> " + contentLength);
                    DYLog.Companion.e( TAG,"entry.getLength() ====>>>> " + binaryDownloadQueueEntry.getLength());

                    // A file with no cryptor completes immediately. A cryptor file is first
                    // checked against a hash from the server, so its completion runs later on the
                    // OkHttp callback thread.
                    if(!binaryDownloadQueueEntry.isCryptorRequired()) {
                        onDownloadComplete(binaryDownloadQueueEntry);
                    }
                    else {
                        getMD5FromServer(binaryDownloadQueueEntry, new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                // A network error while fetching the hash counts as a download
                                // failure. The file stays on disk and its CompleteDate stays null,
                                // so resume retries it.
                                onDownloadFailure(binaryDownloadQueueEntry, notificationId, e);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {

                            // A non-2xx status goes through onFailure with the status code in the
                            // message.
                            if(!response.isSuccessful()) {
                                onFailure(call, new IOException("다운로드 파일을 검증할 수 없습니다. (" + response.code() + ")"));
                                return;
                            }
                            String serverMd5 = response.body().string();
                            // An empty body skips checking altogether; the entry completes without
                            // a stored md5.
                            if(serverMd5 != null && !serverMd5.isEmpty() ) {
                                File destinationFile = new File(binaryDownloadQueueEntry.getDestination());
                                String localMd5 = UtilityFunctions.MD5.calculateMD5(destinationFile, 0x1000L);

                                // The literal body "null" is treated as "no server hash": the
                                // local hash is stored and marked checked. Any other value must
                                // equal the local hash, or the file is deleted and the download
                                // fails.
                                if(!serverMd5.equals("null") && !serverMd5.equals(localMd5)) {
                                    destinationFile.delete();
                                    onDownloadFailure(binaryDownloadQueueEntry, notificationId,
                                            new FileDownloader.InvalidDownloadException("다운로드가 정상적으로 완료되지 않았습니다."));
                                    return;
                                }
                                else {
                                    // Storing the hash and the checked flag on the row lets later
                                    // code see that this file passed verification.
                                    binaryDownloadQueueEntry.setMd5(localMd5);
                                    binaryDownloadQueueEntry.setMd5Checked(true);

                                    mDatabaseManager.getDaoSession().update(binaryDownloadQueueEntry);
                                }
                            }
                            onDownloadComplete(binaryDownloadQueueEntry);
                            }
                        });
                    }

                })
                .when((BinaryDownloadQueueEntryDownloader.OnFailureListener) (entry, t) -> {
                    // Every failure reported by the downloader lands here, on whatever thread the
                    // downloader uses.
                    DYLegacyLog.e(TAG, "여기일까???");

                    DYLegacyLog.e(TAG, t.getMessage(), t);

                    // A missing .vtt (WebVTT text track) file does not stop the queue. Its row is
                    // deleted and the completion path runs, so the next file starts.
                    boolean filenotfound = t instanceof InvalidURLException;
                        /* 자막 파일이 없을 경우 건너뛰고 다운로드 진행 */
                    if(filenotfound && entry.getSourceUrl().contains(".vtt")) {
                        DYLog.Companion.e(TAG, "자막 파일이 발견되지 않아 넘어감. " + entry.getSourceUrl());
                        entry.delete();
                        onDownloadComplete(entry);
                        return;
                    }

                    // An auth failure cancels every unfinished queue as a non-user cancel and
                    // shows the auth notification. Because mCanceledByUser stays false,
                    // onDownloadFailure below still runs.
                    if(t instanceof NoDownloadAuthException) {
                        DownloadService.this.cancelAll(false);
                        showNoDownloadNotification((NoDownloadAuthException) t);
                    }

                    // Only InvalidURLException failures that reach this point are sent to
                    // Crashlytics.
                    if(filenotfound) FirebaseCrashlytics.getInstance().recordException(t);

                    onDownloadFailure(binaryDownloadQueueEntry, notificationId, t);
                })
                .start();
    }

    /**
     * 완료 처리
     */
    protected synchronized void onDownloadComplete(BinaryDownloadQueueEntry binaryDownloadQueueEntry) {
        // Synchronized on the service together with start(). Java monitors are reentrant, so the
        // start() call at the end runs under the same lock.
        binaryDownloadQueueEntry.setCompleteDate(new Date());
        getDaoSession().getBinaryDownloadQueueEntryDao().update(binaryDownloadQueueEntry);

        // Must come after the row update above, because it counts the parent's children whose
        // CompleteDate is still null.
        setDownloadCompleteBy(binaryDownloadQueueEntry);

        // Clears any error notification posted earlier for this URL, since showErrorNotification()
        // uses the same sourceUrl hash as its id.
        mNotificationManager.cancel(binaryDownloadQueueEntry.getSourceUrl().hashCode());

        for (OnDownloadCompletionListener listener : mOnDownloadCompletionListeners) {
            listener.onDownloadCompletion(binaryDownloadQueueEntry);
        }

        // State is cleared before start() so its started and current-entry checks let the next row
        // launch.
        started = false;
        mCurrentBinaryDownloadQueueEntry = null;
        mCurrentFileDownloader = null;
        mBinaryDownloadQueueEntrySet.remove(binaryDownloadQueueEntry);

        // The chain completion → start() → next download continues until the queue is empty.
        start();
    }

    /**
     * md5 가져오기. 한번 더 기기에서 md5를 만들어서 서버의 것과 비교하여 다운로드가 완벽한지 점검한다.
     */
    protected void getMD5FromServer(BinaryDownloadQueueEntry binaryDownloadQueueEntry, Callback responseCallback){
        // Encrypts the URL path with AESCryptor, URL-encodes the result and sends a GET to the
        // domain's md5 endpoint. The reply reaches responseCallback asynchronously on an OkHttp
        // thread.
        Uri uri = Uri.parse(binaryDownloadQueueEntry.getSourceUrl());

        AESCryptor cryptor = new AESCryptor();
        try {
            String pathAsData = cryptor.encrypt(uri.getPath());

            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            // BODY level logs full request and response bodies.
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            // A new client is built for each request.
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(logging)
                    .build();

            Request request = new Request.Builder()
                    .url(getString( R.string.domain) + "/mer/api/vod/md5?path="
                            + URLEncoder.encode(pathAsData))
                    .build();

            client.newCall(request).enqueue(responseCallback);
        } catch (AESCryptor.AESCryptorException e) {
            // When encryption fails, only the stack trace is printed and responseCallback is not
            // called.
            e.printStackTrace();
        }
    }

    /**
     * Stays silent when the user canceled. Otherwise it records the error, tells the listeners,
     * swaps the progress notification for the error notification and clears started and the
     * current entry. CompleteDate is left null, so resume or the next start() picks the same row
     * again.
     */
    private void onDownloadFailure(BinaryDownloadQueueEntry binaryDownloadQueueEntry,
                                   int notificationId,
                                   final Throwable throwable) {

        DYLog.Companion.d( TAG,"mCanceledByUser =====>>>>> " + mCanceledByUser );
        if(mCanceledByUser) return;

        lastError = throwable;

        DYLog.Companion.e( TAG, throwable.getMessage(), throwable);

        for (OnDownloadErrorListener onDownloadErrorListener : mOnDownloadErrorListeners) {
            onDownloadErrorListener.onDownloadError(binaryDownloadQueueEntry, throwable);
        }


        // notificationId is the progress notification's id (start() passes 10000). The error
        // notification that follows uses the URL hash instead.
        mNotificationManager.cancel(notificationId);
        showErrorNotification(binaryDownloadQueueEntry);
        started = false;
        mCurrentBinaryDownloadQueueEntry = null;
        // Failures arrive on background threads and a Toast needs a looper, so the toast is posted
        // to the main thread. A SocketException shows a fixed network message; anything else shows
        // its own message.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DownloadService.this,
                        throwable instanceof SocketException ?
                                "네트워크 장애가 발생하여 다운로드가 취소되었습니다."
                                : throwable.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Hook for subclasses. Returning null makes start() return without setting started, so the
     * next start() call tries the same row again.
     */
    protected BinaryDownloadQueueEntryDownloader _createFileDownloader(BinaryDownloadQueueEntry queueEntry) {
        DYLog.Companion.d( TAG,"_createFileDownloader() called! with entry=" + queueEntry.getSourceUrl() );
        return BinaryDownloadQueueEntryDownloader.with(this);
    }

    /**
     * Downloads the first element in the queue which is NOT COMPLETED YET. One caller at a time: a
     * finished download calls this from its network thread while the app may call it too.
     */
    public synchronized void start() {
        DYLog.Companion.d(TAG, "start() called!  ==========  " + this );

        /**
         * 이미 진행중인 리스트가 있다면 연속방지
         */
        if(started) {
            DYLog.Companion.e("DownloadService", "이미 다운로드가 진행 중입니다.");
            return;
        }

        /**
         * 다운로드할 다음 바이너리 쿼리
         */
        QueryBuilder<BinaryDownloadQueueEntry> queueEntryQueryBuilder
                = getDaoSession().getBinaryDownloadQueueEntryDao().queryBuilder()
                .where(BinaryDownloadQueueEntryDao.Properties.CompleteDate.isNull())
                .orderAsc(BinaryDownloadQueueEntryDao.Properties.DownloadQueueEntryId, BinaryDownloadQueueEntryDao.Properties.Id)
                .limit(1);

        /**
         * 더 이상 다운로드할 항목이 없는 경우,
         */
        if(queueEntryQueryBuilder.count() == 0) {
            // The query takes the unfinished binary with the lowest parent id and then the lowest
            // own id. For example, parent 3 with binaries 10 and 11 and parent 4 with binary 9
            // starts 10 first. An empty result means the queue is drained, so the service leaves
            // the foreground and stops.
            DYLog.Companion.e("DownloadService", "start() called!::더 이상 다운로드할 항목이 없는 경우");
            started = false;
            stopForeground(true);
            stopSelf();
            return;
        }

        /**
         * 다운로드 할 바이너리 가져와서 리스트에 추가
         */
        BinaryDownloadQueueEntry binaryDownloadQueueEntry = queueEntryQueryBuilder.unique();

        /**
         * 이미 시작된 경우.
         */
        if(binaryDownloadQueueEntry.equals(mCurrentBinaryDownloadQueueEntry)) {
            // A row that is already the current one is never launched a second time.
            return;
        }

        /**
         * 상위항목이 삭제된 바이너리 큐 삭제
         */
        if(binaryDownloadQueueEntry.getDownloadQueueEntry() == null) {
            // A binary whose parent row is gone is deleted and start() recurses. Each pass removes
            // one row, so the recursion ends.
            getDaoSession().getBinaryDownloadQueueEntryDao().delete(binaryDownloadQueueEntry);
            start();
            return;
        }

        /**
         * 이전에 다운로드를 시도한 파일을 리스트에 추가
         */
        if(mBinaryDownloadQueueEntrySet.contains(binaryDownloadQueueEntry)) {
            // Only logged; the entry is added again below, which the set ignores.
            DYLog.Companion.e( TAG,"이미 다운로드 대기 중!!!!!!!!!" );

        }

        mBinaryDownloadQueueEntrySet.add(binaryDownloadQueueEntry);

        /**
         * FileDownloader 생성
         */
        BinaryDownloadQueueEntryDownloader fileDownloader = _createFileDownloader(binaryDownloadQueueEntry);
        // With no downloader, the row stays queued and started stays false.
        if(fileDownloader == null) {
            DYLog.Companion.e("DownloadService", "다운로드 할 수 없는 항목입니다."  );
            return;
        }


        /**
         * 네트워크 체크
         */
        ConnectionChecker checker = new ConnectionChecker(this);
        // Connected without Wi-Fi and streaming not allowed, or not connected at all: a toast is
        // shown and cancelAll(false) deletes every unfinished queue and its files.
        if (checker.isConnected()) {
            if (!checker.isWifiConnected() && !AppSettings.Companion.getSettings(DownloadService.this).isStreamingAllowed()) {
                DYLog.Companion.e("DownloadService", "네트워크 오류!!!!!!");
                UtilityFunctions.showToast(this,
                        ("와이파이가 아닌 경우 다운로드가 허용되어 있지 않습니다. "
                                + "와이파이를 사용하거나 다운로드 설정을 변경해주세요."),
                        Toast.LENGTH_LONG);

                // The cancel is not marked as a user cancel, so a failure reported by a running
                // transfer is still shown.
                cancelAll(false);

                try {
					/* 설정 화면으로 이동 */
                    Intent settingListIntent = new Intent(Intent.ACTION_VIEW
                            , Uri.parse(getString( R.string.applink_scheme)+"://setting"));
                    // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
                    // The app-link settings screen is reused or brought on top.
                    settingListIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    );
                    startActivity(settingListIntent);
                } catch (AndroidRuntimeException error) {
                    // Thrown, for example, when no activity handles the app-link URI; it is
                    // recorded to Crashlytics instead of crashing the service.
                    FirebaseCrashlytics.getInstance().recordException(error);
                }

                return;
            }
        }
        else {
            UtilityFunctions.showToast(DownloadService.this,
                    ("네트워크에 연결되어 있지 않습니다. "
                            + "네트워크 연결을 확인 후 다시 시도해주세요."),
                    Toast.LENGTH_LONG);

            cancelAll(false);
            return;
        }

        /** START FileDownloaderService: only now that a download follows, whose notification calls startForeground */
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, getClass()));
        }
        else {
            startService(new Intent(this, getClass()));
        }

        // Set before the callbacks are registered so that a cancel during startup finds the
        // running entry.
        mCurrentBinaryDownloadQueueEntry = binaryDownloadQueueEntry;

        // Null when the parent row is missing, in which case showNotification() posts nothing.
        mNotificationBuilder = createNotificationBuilder(binaryDownloadQueueEntry);

        /**
         * 파일 다운로더에 콜백을 등록하고 다운로드 시작
         */
        mCurrentFileDownloader = makeBinaryDownloadCall(fileDownloader, binaryDownloadQueueEntry, 10000);

        /**
         * 마침내 다운로드 시작이 된다.
         */
        showNotification(10000);

        // Start listeners run last, on the thread that called start(). That can be an OkHttp
        // thread when start() follows a completion.
        started = true;
        for (OnDownloadStartListener onDownloadStartListener : mOnDownloadStartListeners) {
            onDownloadStartListener.onStart(binaryDownloadQueueEntry);
        }
    }

    @Nullable
    private NotificationCompat.Builder createNotificationBuilder(BinaryDownloadQueueEntry binaryDownloadQueueEntry) {
        // The title comes from the parent row. The cancel PendingIntent carries the parent id,
        // which the cancel receiver reads back.
        DownloadQueueEntry downloadQueueEntry = getDaoSession().getDownloadQueueEntryDao().load(binaryDownloadQueueEntry.getDownloadQueueEntryId());
        if(downloadQueueEntry == null) return null;

        Intent cancelIntent = new Intent(ACTION_CANCEL_DOWNLOAD);
        cancelIntent.putExtra("DownloadQueueEntryId", downloadQueueEntry.getId());
        cancelIntent.putExtra("mNotificationId", binaryDownloadQueueEntry.getSourceUrl().hashCode());
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same
        // action, so the cancel extra always names the newest download. The cancel and cancel-all
        // intents differ by action, so they do not replace each other.
        PendingIntent pendingCancel = PendingIntent.getBroadcast(this, 0, cancelIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);

        Intent cancelAllIntent = new Intent(ACTION_CANCEL_ALL_DOWNLOAD);
        PendingIntent pendingCancelAll = PendingIntent.getBroadcast(this, 0,
                cancelAllIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent pendingContentClick
                = createNotificationContentPendingIntent();

        DYLegacyLog.e( TAG,"downloadQueueEntry.getEntityType() => " + downloadQueueEntry.getEntityType() );
        DYLegacyLog.e( TAG,"downloadQueueEntry.getEntityType() => " + downloadQueueEntry.getEntityId() );


        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, getChannelId());
        notificationBuilder
                .setContentTitle(downloadQueueEntry.getTitle())
                .setContentText("0%")
                .setSmallIcon(R.drawable.icon)
                .setOngoing(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVibrate(null)
                .setContentIntent(pendingContentClick)
                .addAction(R.drawable.ic_close, "취소", pendingCancel)
                .addAction(R.drawable.ic_close, "일괄취소", pendingCancelAll);
        // A determinate bar out of 100 that starts at 0 and is advanced by
        // updateNotificationProgress().
        notificationBuilder.setProgress(100, 0, false);

        return notificationBuilder;
    }

    /**
     * @return @nullable PendingIntent for the notification content
     */
    protected @Nullable PendingIntent createNotificationContentPendingIntent() {
        // The default returns null, which leaves tapping the notification without an action.
        // Subclasses override it to open a screen.
        return null;
    }

    /**
     * Its cancel button sends cancel-all and its resume button sends the retry broadcast. The id
     * is the source URL's hash, stored in mErrorNotificationId so those receivers can dismiss it.
     */
    protected void showErrorNotification(BinaryDownloadQueueEntry binaryDownloadQueueEntry) {
        DownloadQueueEntry downloadQueueEntry = getDaoSession().getDownloadQueueEntryDao().load(binaryDownloadQueueEntry.getDownloadQueueEntryId());
        if(downloadQueueEntry == null) return;

        Intent cancelAllIntent = new Intent(ACTION_CANCEL_ALL_DOWNLOAD);
        PendingIntent pendingCancelAll = PendingIntent.getBroadcast(this, 0,
                cancelAllIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);

        Intent retryIntent = new Intent(ACTION_RETRY_DOWNLOAD);
        PendingIntent pendingRetry = PendingIntent.getBroadcast(this, 0,
                retryIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent pendingContentClick
                = createNotificationContentPendingIntent();

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, getChannelId());
        notificationBuilder
                .setContentTitle(downloadQueueEntry.getTitle())
                .setContentText("다운로드 중 오류가 발생했습니다.")
                .setSmallIcon(R.drawable.icon)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pendingContentClick)
                .addAction(R.drawable.ic_close, "취소", pendingCancelAll)
                .addAction(R.drawable.ic_refresh, "이어받기", pendingRetry);

        // Only the latest error id is kept; an earlier error notification with another URL stays
        // posted until cancelAll() clears everything.
        mErrorNotificationId = binaryDownloadQueueEntry.getSourceUrl().hashCode();
        mNotificationManager.notify(mErrorNotificationId, notificationBuilder.build());
    }

    /**
     * Tapping the notification opens the app-link webview route with the device-initialization URL
     * from resources, URL-encoded as a query value.
     */
    protected void showNoDownloadNotification(NoDownloadAuthException cause) {
        Intent cancelAllIntent = new Intent(ACTION_CANCEL_ALL_DOWNLOAD);
        PendingIntent pendingCancelAll = PendingIntent.getBroadcast(this, 0,
                cancelAllIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);


        Intent deviceInitIntent = new Intent();
        deviceInitIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        deviceInitIntent.setData(Uri.parse(getString( R.string.applink_scheme)
                + "://webview?url=" + URLEncoder.encode(getString( R.string.url__device_initialization))));

        // FLAG_ONE_SHOT lets the tap intent fire once.
        PendingIntent pendingDeviceInitClick = PendingIntent.getActivity(this, 0, deviceInitIntent,
                PendingIntent.FLAG_ONE_SHOT
                        | PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, getChannelId());
        notificationBuilder
                .setContentTitle("다운로드 권한 오류")
                .setContentText(cause.getMessage())
                .setSmallIcon(R.drawable.icon)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pendingDeviceInitClick);

        NotificationCompat.BigTextStyle bigTextStyle =  new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle("다운로드 권한 오류");
        bigTextStyle.setSummaryText(cause.getMessage());
        notificationBuilder.setStyle(bigTextStyle);

        // Keyed by the exception's hash, so each auth failure posts a separate notification.
        mErrorNotificationId = cause.hashCode();
        mNotificationManager.notify(mErrorNotificationId, notificationBuilder.build());
    }

    /**
     * Shows Download Progress Notification. if a new notification has started, cancels a old one.
     * @param notificationId
     */
    private void showNotification(int notificationId) {
        // Without a builder, nothing is posted and startForeground() is not called.
        if(mNotificationBuilder == null) return;

        DYLog.Companion.e( TAG, "showNotification()::notificationId=" + notificationId );

        mNotificationManager.notify(notificationId, mNotificationBuilder.build());
        // Calling startForeground() with the progress notification keeps the service running after
        // startForegroundService().
        if (this.mNotificationId != notificationId) {
            startForeground(notificationId, mNotificationBuilder.build());
        }
        else {
            mNotificationManager.notify(notificationId, mNotificationBuilder.build());
        }
    }

    /**
     * Updates Notification's progress percentage
     * @param notificationId
     * @param progress
     */
    private void updateNotificationProgress(int notificationId, int progress) {
        // Mutates the shared builder that start() made, so it applies to the current download
        // only. A progress of 37 shows the text "37%".
        DYLog.Companion.d(TAG, "updateNotificationProgress()::notificationId=" + notificationId );

        mNotificationBuilder.setProgress(100, progress, false);
        mNotificationBuilder.setContentText(progress + "%");
        mNotificationManager.notify(notificationId, mNotificationBuilder.build());
    }

    /**
     * Cancels the downloadQueueEntry if it is currently downloading.
     *
     * @param downloadQueueEntry
     */
    public void cancelDownload(DownloadQueueEntry downloadQueueEntry, boolean removeQueue
            , boolean canceledByUser) {
        // User-facing form: it cancels even if the queue is not downloading now, and it restarts
        // the queue afterwards.
        cancelDownload(downloadQueueEntry, false, true, removeQueue
                , canceledByUser);
    }

    /**
     * Cancels the downloadQueueEntry if it is currently downloading.
     *
     * @param downloadQueueEntry
     */
    protected void cancelDownload(DownloadQueueEntry downloadQueueEntry
            , final boolean onlyIfDownloading
            , boolean autoStartAfterCancel
            , boolean removeQueue
            , boolean canceledByUser) {

        // Stops the running transfer if this queue owns it, deletes every child row and file,
        // optionally deletes the parent, notifies the cancel listeners and, when it canceled the
        // running item, clears started and optionally calls start().
        DYLog.Companion.e(TAG, "cancelDownload() called!!!!!!!!!!!");
        DYLog.Companion.e(TAG, "canceledByUser =====>>>>> " + canceledByUser );

        if(downloadQueueEntry == null) return;
        // With onlyIfDownloading, a queue whose binaries do not include the current entry is left
        // untouched.
        if(onlyIfDownloading &&
                !downloadQueueEntry.getBinaries().contains(mCurrentBinaryDownloadQueueEntry)) return;

        // Set before cancel() so the failure the canceled transfer reports is suppressed in
        // onDownloadFailure().
        mCanceledByUser = canceledByUser;

        /**
         * 다운로드중인 항목이라면 취소
         */
        if(downloadQueueEntry.getBinaries().contains(mCurrentBinaryDownloadQueueEntry)) {
            if(mCurrentFileDownloader != null) mCurrentFileDownloader.cancel();
        }

        /**
         * 다운로드 관련 항목 모두 삭제
         */
        for (BinaryDownloadQueueEntry binaryDownloadQueueEntry : downloadQueueEntry.getBinaries()) {
            // Both finished and partial files are removed. File delete failures are ignored.
            getDaoSession().getBinaryDownloadQueueEntryDao().delete(binaryDownloadQueueEntry);
            File destinationFile = new File(binaryDownloadQueueEntry.getDestination());
            destinationFile.delete();

            // leaves the foreground only if nothing else is downloading
            if(!started || binaryDownloadQueueEntry.equals(mCurrentBinaryDownloadQueueEntry)) stopForeground(true);
        }

        /**
         *  큐 항목 삭제
         */
        if(removeQueue) {
            // Without removeQueue, the parent row stays, but it now has no children.
            getDaoSession().getDownloadQueueEntryDao().delete(downloadQueueEntry);
        }

        // Listeners get the entry that was current when the cancel ran, which is null when nothing
        // was downloading.
        for (OnDownloadCancelListener onDownloadCancelListener : mOnDownloadCancelListeners) {
            onDownloadCancelListener.onDownloadCancel(mCurrentBinaryDownloadQueueEntry);
        }

        /**
         * 다시 다운로드 시작
         */
        if(downloadQueueEntry.getBinaries().contains(mCurrentBinaryDownloadQueueEntry)) {
            // started is cleared only when the canceled queue held the running item; other cancels
            // leave a running download alone.
            started = false;
            if(autoStartAfterCancel) {
                start();
            }
        }
    }

    /**
     * Cancels all downloading entries.
     * @param canceledByUser
     */
    public void cancelAll(boolean canceledByUser) {
        DYLog.Companion.e(TAG, "cancelAll() called!!!!!!!!!!!");

        // Clears every notification of the app, purges orphan rows, then cancels each parent whose
        // CompleteDate is null, with removeQueue and no restart. Completed queues are kept.
        mNotificationManager.cancelAll();
        clearInvalidBinaryQueue();
        List<DownloadQueueEntry> entries = getDaoSession().getDownloadQueueEntryDao().queryBuilder()
                .where(DownloadQueueEntryDao.Properties.CompleteDate.isNull())
                .list();
        for (DownloadQueueEntry entry : entries) {
            cancelDownload(entry, false, false, true, canceledByUser);
        }
    }

    /**
     * 바이너리 큐가 합당하지 않을 경우 삭제
     */
    public void clearInvalidBinaryQueue() {
        // Two passes delete invalid binaries. The raw LEFT JOIN first finds children whose parent
        // id has no DOWNLOAD_QUEUE_ENTRY row; T is greenDAO's alias for the binary table.
        QueryBuilder<BinaryDownloadQueueEntry> builder =  getDaoSession().getBinaryDownloadQueueEntryDao()
                .queryBuilder();

        BinaryDownloadQueueEntryDao binaryDownloadQueueEntryDao = getDaoSession().getBinaryDownloadQueueEntryDao();
        List<BinaryDownloadQueueEntry> entries
                = binaryDownloadQueueEntryDao.queryRawCreate(" LEFT JOIN DOWNLOAD_QUEUE_ENTRY DQE ON T.DOWNLOAD_QUEUE_ENTRY_ID = DQE._ID WHERE DQE._ID IS NULL").list();

        for (BinaryDownloadQueueEntry binaryQueueEntry : entries) {
            binaryDownloadQueueEntryDao.delete(binaryQueueEntry);
        }

        // The second pass matches URLs that are the domain followed by the text "null". Java
        // string concatenation produces exactly that text when the appended value is null.
        builder.where(BinaryDownloadQueueEntryDao.Properties.SourceUrl
                .eq(getString( R.string.domain) + "null"));
        entries = builder.list();

        for (BinaryDownloadQueueEntry binaryQueueEntry : entries) {
            binaryDownloadQueueEntryDao.delete(binaryQueueEntry);
        }
    }

    /**
     * Hides every completed parent that is still visible, then notifies the listeners once, even
     * when no row changed.
     */
    public void hideAllCompleted() {
        clearInvalidBinaryQueue();

        QueryBuilder<DownloadQueueEntry> builder = getDaoSession().getDownloadQueueEntryDao().queryBuilder();
        builder.where(DownloadQueueEntryDao.Properties.CompleteDate.isNotNull(),
                DownloadQueueEntryDao.Properties.HiddenOnUi.eq(false));
        for (DownloadQueueEntry queueEntry : builder.list()) {
            setHiddenOnUi(queueEntry);
        }
        for (OnCallHiddenOnUiListener listener : mOnCallHiddenOnUiListeners) {
            listener.onCall();
        }
    }

    /**
     * True when no parent row has a null CompleteDate, including when the table is empty.
     */
    public boolean isCompleted() {
        QueryBuilder<DownloadQueueEntry> builder = getDaoSession().getDownloadQueueEntryDao().queryBuilder();
        builder.where(DownloadQueueEntryDao.Properties.CompleteDate.isNull());
        return builder.count() == 0;
    }

    public void setHiddenOnUi(DownloadQueueEntry queueEntry) {
        queueEntry.setHiddenOnUi(true);
        getDaoSession().update(queueEntry);
    }

    /**
     * Stamps the parent only when its last child finishes. For a parent with three binaries,
     * finishing the second leaves a count of 1 and returns; finishing the third gives 0 and stamps
     * it.
     */
    private void setDownloadCompleteBy(BinaryDownloadQueueEntry binaryDownloadQueueEntry) {
        QueryBuilder<BinaryDownloadQueueEntry> builder =
                getDaoSession().getBinaryDownloadQueueEntryDao().queryBuilder();
        builder.where(BinaryDownloadQueueEntryDao.Properties.DownloadQueueEntryId.eq(binaryDownloadQueueEntry.getDownloadQueueEntryId()),
                BinaryDownloadQueueEntryDao.Properties.CompleteDate.isNull());

        if(builder.count() > 0) return;

        DownloadQueueEntryDao downloadQueueEntryDao
                = getDaoSession().getDownloadQueueEntryDao();
        DownloadQueueEntry downloadQueueEntry
                = downloadQueueEntryDao.load(binaryDownloadQueueEntry.getDownloadQueueEntryId());

        if(downloadQueueEntry != null) {
            downloadQueueEntry.setCompleteDate(new Date());
            downloadQueueEntryDao.update(downloadQueueEntry);
        }
    }

    /**
     * The list allows duplicates, so adding the same listener twice calls it twice, and each
     * remove drops one occurrence.
     */
    public void addOnDownloadStartListener(OnDownloadStartListener listener) {
        mOnDownloadStartListeners.add(listener);
    }

    public void removeOnDownloadStartListener(OnDownloadStartListener listener) {
        mOnDownloadStartListeners.remove(listener);
    }

    public void addOnDownloadProgressListener(OnDownloadProgressListener listener) {
        mOnDownloadProgressListeners.add(listener);
    }

    public void removeOnDownloadProgressListener(OnDownloadProgressListener listener) {
        mOnDownloadProgressListeners.remove(listener);
    }

    public void addOnDownloadCompletionListener(OnDownloadCompletionListener listener) {
        mOnDownloadCompletionListeners.add(listener);
    }

    public void removeOnDownloadCompletionListener(OnDownloadCompletionListener listener) {
        mOnDownloadCompletionListeners.remove(listener);
    }

    public void addOnDownloadCancelListener(OnDownloadCancelListener listener) {
        mOnDownloadCancelListeners.add(listener);
    }

    public void removeOnDownloadCancelListener(OnDownloadCancelListener listener) {
        mOnDownloadCancelListeners.remove(listener);
    }

    public void addOnDownloadErrorListener(OnDownloadErrorListener listener) {
        mOnDownloadErrorListeners.add(listener);
    }

    public void removeOnDownloadErrorListener(OnDownloadErrorListener listener) {
        mOnDownloadErrorListeners.remove(listener);
    }

    public void addOnCallHiddenOnUiListener(OnCallHiddenOnUiListener listener) {
        mOnCallHiddenOnUiListeners.add(listener);
    }

    public void removeOnCallHiddenOnUiListener(OnCallHiddenOnUiListener listener) {
        mOnCallHiddenOnUiListeners.remove(listener);
    }

    public interface OnDownloadStartListener {
        void onStart(BinaryDownloadQueueEntry binaryDownloadQueueEntry);
    }
    public interface OnDownloadProgressListener {
        void onDownloadProgress(BinaryDownloadQueueEntry binaryDownloadQueueEntry, float progress);
    }
    public interface OnDownloadCompletionListener {
        void onDownloadCompletion(BinaryDownloadQueueEntry binaryDownloadQueueEntry);
    }
    /**
     * The entry passed in is the one that was current when the cancel ran; see cancelDownload().
     */
    public interface OnDownloadCancelListener {
        void onDownloadCancel(BinaryDownloadQueueEntry binaryDownloadQueueEntry);

    }

    /**
     * Called when error occurs
     */
    public interface OnDownloadErrorListener {
        void onDownloadError(BinaryDownloadQueueEntry binaryDownloadQueueEntry, Throwable throwable);
    }

    /**
     * Fired by hideAllCompleted() after it hides rows.
     */
    public interface OnCallHiddenOnUiListener {
        void onCall();
    }
    /**
     * Broadcast Receiver which listens cancel-downloading-button events
     */
    private BroadcastReceiver mCancelDownloadIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadQueueEntryDao downloadQueueEntryDao = getDaoSession().getDownloadQueueEntryDao();
            // A missing extra gives 0. greenDAO's load returns null for a missing row, and
            // cancelDownload() returns at once on null.
            long downloadQueueEntryId = intent.getLongExtra("DownloadQueueEntryId", 0);
            DownloadQueueEntry downloadQueueEntry = downloadQueueEntryDao.load(downloadQueueEntryId);
            // User cancel with removeQueue set, acting only if this queue is downloading now.
            // start() then moves on to the next queue.
            cancelDownload(downloadQueueEntry, true, true);
        }
    };

    /**
     * -1 until an error or auth notification is posted; it holds only the latest id.
     */
    private int mErrorNotificationId = -1;
    private BroadcastReceiver mCancelAllDownloadIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Marked as a user cancel so the failure the running transfer then reports stays
            // silent.
            cancelAll(true);
            mNotificationManager.cancel(mErrorNotificationId);
        }
    };

    private BroadcastReceiver mRetryDownloadIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The failure left the row unfinished and started false, so start() resumes the same
            // entry.
            mNotificationManager.cancel(mErrorNotificationId);
            start();
        }
    };

    private void createNotificationChannel() {
        // Created only once; an existing channel is left as it is.
        if(mNotificationManager.getNotificationChannel(getChannelId()) == null) {
            // Create the NotificationChannel
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(getChannelId(), "다운로드", importance);
            channel.setDescription("다운로드 관련 알림");
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Used by _enqueue. postEnqueue receives the entity once its rows are saved. onError, when
     * called, logs the message to Crashlytics.
     */
    @Deprecated
    public static abstract class EnqueueCallback {
        public abstract void postEnqueue(Downloadable downloadable);
        public void onError(Throwable throwable) {
            FirebaseCrashlytics.getInstance().log(throwable.getMessage());
        }
    }

}
