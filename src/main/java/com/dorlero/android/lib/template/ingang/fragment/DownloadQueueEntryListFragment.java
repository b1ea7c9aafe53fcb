/*
 * Shows the lecture download queue in a RecyclerView and keeps it in step with the download
 * service. newInstance wires the fragment to an activity and a service, registering an enqueue
 * broadcast receiver and six service listeners, and onDestroy removes them again. Cancel,
 * hidden-on-UI, enqueue and some progress events rebuild the list on the main thread through
 * updateRecyclerView, which requeries visible Lecture entries in enqueue order. Errors, and an
 * unfinished download found on resume, open a single retry dialog. Its positive button restarts
 * the service; its negative button or cancelling clears the whole queue.
 */
package com.dorlero.android.lib.template.ingang.fragment;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlero.android.lib.template.domain.entity.BinaryDownloadQueueEntry;
import com.dorlero.android.lib.template.domain.entity.DownloadQueueEntry;
import com.dorlero.android.lib.template.domain.entity.DownloadQueueEntryDao;
import com.dorlero.android.lib.template.downloader.DownloadService;
import com.dorlero.android.lib.template.downloader.Downloadable;
import com.dorlero.android.lib.template.fragment.PushDialogFragment;
import com.dorlero.android.lib.template.ingang.R;
import com.dorlero.android.lib.template.ingang.adapter.DownloadQueueListAdapter;
import com.dorlero.android.lib.template.ingang.domain.entity.Lecture;
import com.dorlero.android.lib.template.ingang.domain.entity.LectureDao;
import com.dorlero.android.lib.template.ingang.downloader.DownloadServiceIngang;
import com.dorlero.android.lib.template.settings.AppSettings;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class DownloadQueueEntryListFragment extends Fragment {

    private static final String TAG = "DownloadQueueEntryListFragment";

    /**
     * Set only by newInstance and nulled in onDestroy; every query, restart and cancel goes
     * through it, and with it null the list is never built.
     */
    protected DownloadServiceIngang mDownloadService;
    /**
     * Host activity from newInstance, used for the UI thread, settings, the framework fragment
     * manager for the dialog, and unregistering the receiver.
     */
    protected Activity mActivity;

    /**
     * Shown in place of the RecyclerView when the query finds nothing; the progress listener reads
     * its visibility to decide whether to rebuild.
     */
    protected View mNoItemsView;
    protected RecyclerView mRecyclerView;
    /**
     * Replaced by a new adapter on each rebuild that finds entries; an empty rebuild leaves the
     * previous adapter attached but hidden.
     */
    protected DownloadQueueListAdapter mAdapter;

    /**
     * Tracks at most one retry dialog; every path that closes it also nulls it, so the next dialog
     * starts fresh.
     */
    protected PushDialogFragment mDialogFragment;

    /**
     * Wiring happens here rather than in a lifecycle callback, so an instance made any other way
     * has no service, shows no list and listens to nothing.
     */
    public static DownloadQueueEntryListFragment newInstance(Activity activity, DownloadService downloadService) {
        DownloadQueueEntryListFragment downloadQueueEntryListFragment = new DownloadQueueEntryListFragment();
        downloadQueueEntryListFragment.mActivity = activity;
        // The cast needs a DownloadServiceIngang; any other DownloadService fails here with a
        // ClassCastException.
        downloadQueueEntryListFragment.mDownloadService = (DownloadServiceIngang) downloadService;

        // Registered as not exported, so only broadcasts sent from within this app with this
        // action reach mEntityEnqueuedListener.
        ContextCompat.registerReceiver(activity, downloadQueueEntryListFragment.mEntityEnqueuedListener, new IntentFilter("ACTION_ENTITY_ENQUEUED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        downloadQueueEntryListFragment.mDownloadService.addOnDownloadStartListener(downloadQueueEntryListFragment.mOnDownloadStartListener);
        downloadQueueEntryListFragment.mDownloadService.addOnDownloadProgressListener(downloadQueueEntryListFragment.mOnDownloadProgressListener);
        downloadQueueEntryListFragment.mDownloadService.addOnDownloadCompletionListener(downloadQueueEntryListFragment.mOnDownloadCompletionListener);
        downloadQueueEntryListFragment.mDownloadService.addOnDownloadCancelListener(downloadQueueEntryListFragment.mOnDownloadCancelListener);
        downloadQueueEntryListFragment.mDownloadService.addOnDownloadErrorListener(downloadQueueEntryListFragment.mOnDownloadErrorListener);
        downloadQueueEntryListFragment.mDownloadService.addOnCallHiddenOnUiListener(downloadQueueEntryListFragment.mOnCallHiddenOnUiListener);

        return downloadQueueEntryListFragment;
    }

    /**
     * Start events are only logged; the list is not rebuilt here.
     */
    protected DownloadService.OnDownloadStartListener mOnDownloadStartListener = new DownloadService.OnDownloadStartListener() {
        @Override
        public void onStart(final BinaryDownloadQueueEntry entry) {
            Log.e(TAG, "mOnDownloadStartListener.onStart() called! with entry=" + entry.getId());
        }
    };

    protected DownloadService.OnDownloadProgressListener mOnDownloadProgressListener = new DownloadService.OnDownloadProgressListener() {
        @Override
        public void onDownloadProgress(final BinaryDownloadQueueEntry entry, final float progress) {
            // Events arriving before the view exists, or while the RecyclerView is mid-layout, are
            // dropped, since RecyclerView rejects adapter changes during a layout pass.
            if (mRecyclerView != null && !mRecyclerView.isComputingLayout()) {

                // 다운로드 목록이 비어있을 경우에만 아이템 추가함
                if (mNoItemsView.getVisibility() == View.VISIBLE) {
                    updateRecyclerView();
                }

                // The rebuild above is only posted, so on the first event after an empty list
                // mAdapter can still be null; that progress value is dropped, and later events
                // reach the new adapter.
                if (mAdapter == null)
                    return;

                // runOnUiThread runs at once on the UI thread and posts otherwise, so the adapter
                // is always touched on the UI thread whichever thread reports progress.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.updateProgressBy(entry, progress);
                    }
                });
            }
        }
    };

    /**
     * Completion triggers nothing here; the fragment does not rebuild the list for it.
     */
    protected DownloadService.OnDownloadCompletionListener mOnDownloadCompletionListener = new DownloadService.OnDownloadCompletionListener() {
        @Override
        public void onDownloadCompletion(final BinaryDownloadQueueEntry entry) {
        }
    };


    protected DownloadService.OnDownloadCancelListener mOnDownloadCancelListener = new DownloadService.OnDownloadCancelListener() {
        @Override
        public void onDownloadCancel(final BinaryDownloadQueueEntry entry) {
            // Rebuilds from the database, so the cancelled entry disappears once its row is gone
            // or hidden.
            updateRecyclerView();
        }
    };

    protected DownloadService.OnDownloadErrorListener mOnDownloadErrorListener = new DownloadService.OnDownloadErrorListener() {
        @Override
        public void onDownloadError(final BinaryDownloadQueueEntry entry, Throwable e) {
            Log.e(TAG, "entry.getSourceUrl() >>>>> " + entry.getSourceUrl());
            Log.e(TAG, "entry >>>>> " + entry.getDownloadQueueEntry().getTitle());

            // Settings are read on each error, so a changed user flag applies to the next failure.
            AppSettings settings = AppSettings.Companion.getSettings(mActivity);
            int userFlag = settings.getUserFlag();

            // user flag 9: admin, shown debug details
            if (userFlag == 9) {
                // The debug text is the exception's class and message; the buttons still resume or
                // clear the whole queue, as in the regular dialog.
                showDownloadStartDialog("다운로드 오류(관리자용 디버그)", e.getClass() + "\n\n" + e.getMessage(), "이어받기", "취소");
            }
            else {
                // Only socket failures offer to resume; the negative button really does clear
                // everything, through cancelAll(false) in showDownloadStartDialog.
                if (e instanceof SocketException) {
                    showDownloadStartDialog("다운로드 오류", "네트워크 장애로 인해 다운로드가 중단되었습니다. 이어서 받으시겠습니까?\n\n*** 취소하면 다운로드 대기가 모두 삭제됩니다.", "이어받기", "취소");
                } else {
                    // Any other error, for a user whose flag is not 9, cancels that entry's whole
                    // queue entry without asking.
                    mDownloadService.cancelDownload(entry.getDownloadQueueEntry(), true, false);
                }
            }
        }
    };

    protected DownloadService.OnCallHiddenOnUiListener mOnCallHiddenOnUiListener = new DownloadService.OnCallHiddenOnUiListener() {
        @Override
        public void onCall() {
            // The list query keeps only entries with HiddenOnUi false, so a rebuild drops newly
            // hidden ones.
            updateRecyclerView();
        }
    };

    protected BroadcastReceiver mEntityEnqueuedListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each enqueue broadcast rebuilds the list and then calls start, even if a download is
            // already running.
            updateRecyclerView();

            mDownloadService.start();
        }
    };

    protected boolean mScrollToPositionCalled = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download_queue_entry_list, null);
        mRecyclerView = view.findViewById(R.id.download_queue_recycler_view);
        mNoItemsView = view.findViewById(R.id.download_queue_no_items);

        // With no service, the views keep the layout's default visibility and no adapter is set.
        if (mDownloadService != null) {
            prepareRecyclerView();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any leftover dialog is closed first, so the check below can show a fresh one.
        if (mDialogFragment != null) {
            mDialogFragment.dismissAllowingStateLoss();
            mDialogFragment = null;
        }
        // Prompts only when the service reports neither completed nor started, that is, work
        // remains but nothing is running.
        if (mDownloadService != null && !mDownloadService.isCompleted() && !mDownloadService.isStarted()) {
            AppSettings userSettings = AppSettings.Companion.getSettings(mActivity);
            String msg = "다운로드가 중단된 항목이 있습니다. 이어서 받으시겠습니까?";
            if (userSettings.getUserFlag() == 9) {
                // For example, a SocketException shows as java.net.SocketException ==>> followed
                // by its localized message.
                if (mDownloadService.getLastError() != null) {
                    msg = "다운로드가 중단된 항목이 있습니다. 이어서 받으시겠습니까? ("+mDownloadService.getLastError().getClass().getName()+" ==>> "+mDownloadService.getLastError().getLocalizedMessage() + ")";
                }
            }
            showDownloadStartDialog("다운로드 이어받기", msg, "이어받기", "아니오");

        }
    }

    /**
     * Keeps a single retry dialog by removing any fragment with the tag, plus the tracked one,
     * before adding a new one. The four texts travel as Intent extras under these keys.
     */
    private void showDownloadStartDialog(String title, String message, String buttonName, String negativeButtonName) {
        // Uses the activity's framework FragmentManager, so the tag lookup finds only dialogs
        // added the same way.
        FragmentManager fm = mActivity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        android.app.Fragment prev = fm.findFragmentByTag("retry_download_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        if (mDialogFragment != null) {
            mDialogFragment.dismissAllowingStateLoss();
            mDialogFragment = null;
        }
        Intent data = new Intent();
        data.putExtra("title", title);
        data.putExtra("message", message);
        data.putExtra("buttonName", buttonName);
        data.putExtra("negativeButtonName", negativeButtonName);
        mDialogFragment = new PushDialogFragment.Builder()
                .setIntent(data)
                .setOnPositiveButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Positive always restarts the service, whichever event opened the dialog.
                        mDownloadService.start();
                        mDialogFragment.dismissAllowingStateLoss();
                        mDialogFragment = null;
                    }
                })
                .setOnNegativeButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The negative button and dialog cancel both call cancelAll(false), so
                        // leaving the dialog any way but the positive button drops the queue.
                        mDownloadService.cancelAll(false);
                        mDialogFragment.dismissAllowingStateLoss();
                        mDialogFragment = null;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        mDownloadService.cancelAll(false);
                        mDialogFragment.dismissAllowingStateLoss();
                        mDialogFragment = null;
                    }
                }).create();
        // Allowing state loss lets a service callback show the dialog even after the activity has
        // saved its state, but the dialog may then not survive a restore.
        ft.add(mDialogFragment, "retry_download_dialog").commitAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        // Removes exactly the six listeners newInstance added; nulling the service makes any
        // rebuild still queued find no list and show the empty view.
        super.onDestroy();
        if (mDownloadService != null) {
            mDownloadService.removeOnDownloadStartListener(mOnDownloadStartListener);
            mDownloadService.removeOnDownloadProgressListener(mOnDownloadProgressListener);
            mDownloadService.removeOnDownloadCompletionListener(mOnDownloadCompletionListener);
            mDownloadService.removeOnDownloadCancelListener(mOnDownloadCancelListener);
            mDownloadService.removeOnDownloadErrorListener(mOnDownloadErrorListener);
            mDownloadService.removeOnCallHiddenOnUiListener(mOnCallHiddenOnUiListener);

            mDownloadService = null;
        }
        if (mActivity != null) {
            // Unregisters from the same activity the receiver was registered on in newInstance.
            mActivity.unregisterReceiver(mEntityEnqueuedListener);
        }
    }

    /**
     * Returns null without a service. Otherwise, it returns Lecture queue entries not hidden on
     * the UI, oldest enqueued first, each paired with its Lecture loaded by entity id.
     */
    protected List<DownloadQueueEntryWrapper> getDownloadQueueEntryList() {
        if (mDownloadService == null) return null;

        DownloadQueueEntryDao downloadQueueEntryDao = mDownloadService.getDaoSession().getDownloadQueueEntryDao();
        List<DownloadQueueEntry> downloadQueueEntries = downloadQueueEntryDao.queryBuilder()
                .where(
                    DownloadQueueEntryDao.Properties.EntityType.eq(Lecture.class.getSimpleName()),
                    DownloadQueueEntryDao.Properties.HiddenOnUi.eq(false)
                ).orderAsc(DownloadQueueEntryDao.Properties.EnqueuedDate).list();
        if (downloadQueueEntries == null)
            return null;
        LectureDao lectureDao = mDownloadService.getIngangDaoSession().getLectureDao();
        List<DownloadQueueEntryWrapper> downloadQueueEntryWrappers = new ArrayList<>();
        for (DownloadQueueEntry downloadQueueEntry : downloadQueueEntries) {
            // loads the binaries of the entry
            downloadQueueEntry.getBinaries();
            // load returns null when no lecture row has that id, so a wrapper can carry a null
            // entity.
            Downloadable entity = lectureDao.load(downloadQueueEntry.getEntityId());
            downloadQueueEntryWrappers.add(new DownloadQueueEntryWrapper(downloadQueueEntry, entity));
        }

        return downloadQueueEntryWrappers;
    }

    private void prepareRecyclerView() {
        Log.e(TAG, "prepareRecyclerView() called!");
        // Each call rebuilds from scratch, with a new query, adapter and layout manager, so scroll
        // position and adapter state are not kept.
        List<DownloadQueueEntryWrapper> downloadQueueEntryWrappers = getDownloadQueueEntryList();
        // Null and empty are both treated as no items; the early return skips creating an adapter.
        if (downloadQueueEntryWrappers == null || downloadQueueEntryWrappers.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            mNoItemsView.setVisibility(View.VISIBLE);
            return;
        } else {
            mNoItemsView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }

        mAdapter = makeDownloadQueueListAdapter(downloadQueueEntryWrappers);
        mAdapter.setOnRemoveListener(new DownloadQueueListAdapter.OnRemoveListener() {
            @Override
            public void onRemove() {
                // Switches to the empty view when the last row is removed; only a later rebuild
                // switches back.
                if (mAdapter.getItemCount() == 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    mNoItemsView.setVisibility(View.VISIBLE);
                }
            }
        });
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Overridable factory so a subclass can supply its own adapter for the same wrappers and
     * service.
     */
    protected DownloadQueueListAdapter makeDownloadQueueListAdapter(List<DownloadQueueEntryWrapper> downloadQueueEntryWrappers) {
        return new DownloadQueueListAdapter(getContext(), downloadQueueEntryWrappers, mDownloadService);
    }

    /**
     * Posting to the main looper lets service callbacks and the receiver ask for a rebuild from
     * any thread; each call queues its own full rebuild.
     */
    private void updateRecyclerView() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                prepareRecyclerView();
            }
        });
    }

    /**
     * Pairs a queue entry with its loaded entity. The binary entry starts null and progress starts
     * at 0, and this fragment never sets either.
     */
    public static class DownloadQueueEntryWrapper {

        private DownloadQueueEntry downloadQueueEntry;
        private BinaryDownloadQueueEntry binaryDownloadQueueEntry;
        private Downloadable entity;
        private float progress;

        public DownloadQueueEntryWrapper(DownloadQueueEntry downloadQueueEntry, Downloadable entity) {
            this.downloadQueueEntry = downloadQueueEntry;
            this.entity = entity;
        }

        public DownloadQueueEntry getDownloadQueueEntry() {
            return downloadQueueEntry;
        }

        public void setDownloadQueueEntry(DownloadQueueEntry downloadQueueEntry) {
            this.downloadQueueEntry = downloadQueueEntry;
        }

        public Downloadable getEntity() {
            return entity;
        }

        public void setEntity(Downloadable entity) {
            this.entity = entity;
        }

        public float getProgress() {
            return progress;
        }

        public void setProgress(float progress) {
            this.progress = progress;
        }

        public BinaryDownloadQueueEntry getBinaryDownloadQueueEntry() {
            return binaryDownloadQueueEntry;
        }

        public void setBinaryDownloadQueueEntry(BinaryDownloadQueueEntry binaryDownloadQueueEntry) {
            this.binaryDownloadQueueEntry = binaryDownloadQueueEntry;
        }
    }
}
