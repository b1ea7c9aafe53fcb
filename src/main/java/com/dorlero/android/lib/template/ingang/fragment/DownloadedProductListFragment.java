/*
 * Base fragment that shows downloaded products in a flexbox RecyclerView, with an empty-state view
 * when there is nothing to show. Subclasses supply three hooks: a server sync, the list of items,
 * and the adapter. The list is rebuilt on three triggers. A download-completion event rebuilds it
 * on the main thread. A refresh broadcast goes through prepareView, which syncs first when online
 * and otherwise rebuilds from local data. The first view creation rebuilds it once and may
 * broadcast a refresh. mContext and mDownloadService must be set before onCreate, because receiver
 * registration and listener removal are skipped while they are null.
 */
package com.dorlero.android.lib.template.ingang.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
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
import androidx.recyclerview.widget.RecyclerView;

import com.dorlero.android.lib.template.domain.entity.BinaryDownloadQueueEntry;
import com.dorlero.android.lib.template.domain.entity.Payment;
import com.dorlero.android.lib.template.domain.entity.Product;
import com.dorlero.android.lib.template.downloader.DownloadService;
import com.dorlero.android.lib.template.ingang.R;
import com.dorlero.android.lib.template.ingang.activity.DownloadManagerIngangActivity;
import com.dorlero.android.lib.template.ingang.adapter.ProductListAdapter;
import com.dorlero.android.lib.template.ingang.downloader.DownloadServiceIngang;
import com.dorlero.android.lib.template.settings.AppSettings;
import com.dorlero.libdoyacutils.ConnectionChecker;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import io.reactivex.disposables.Disposable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class DownloadedProductListFragment extends Fragment {
    private static final String TAG = "DownloadedProductListFragment";

    protected Context mContext;
    protected DownloadServiceIngang mDownloadService;

    protected ProgressDialog mLoadingDialog;

    /**
     * Holds the last adapter installed by prepareRecyclerView; it stays null until a non-empty
     * list has been shown.
     */
    protected RecyclerView.Adapter mAdapter;
    protected RecyclerView mProductRecyclerView;

    protected View mNoItemsView;

    protected DownloadService.OnDownloadCompletionListener mOnDownloadCompletionListener = new DownloadService.OnDownloadCompletionListener() {

        @Override
        public void onDownloadCompletion(BinaryDownloadQueueEntry entry) {
            Log.v(TAG, "다운로드 완료 이벤트 감지!!");
            // Completion may be reported off the UI thread, so the rebuild, which touches views,
            // is posted to the main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    prepareRecyclerView();
                }
            });
        }
    };

    protected BroadcastReceiver mRefreshRequestReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "mRefreshRequestReceiver work!!!!!!!!!!!!");
            // prepareView may start a server sync, whereas a download completion only rebuilds
            // from local data.
            prepareView();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "onCreate() called!!!!!!!!!!!!!!");

        super.onCreate(savedInstanceState);

        if(mContext != null) {
            // Registered as not exported, so only broadcasts from this app reach it; onDestroy
            // unregisters it with the same context.
            ContextCompat.registerReceiver(mContext, mRefreshRequestReceiver, new IntentFilter(DownloadManagerIngangActivity.ACTION_PRODUCT_LIST_REFRESH), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView() called!");
        View view = inflater.inflate(R.layout.fragment_downloaded_product_list, null);

        /* 노출 아이템이 없을 때 대체 뷰 세팅 */
        mProductRecyclerView = view.findViewById(R.id.product_recycler_view);

        mNoItemsView = view.findViewById(R.id.product_no_items);

        // The views must be found before this call, since prepareRecyclerView sets their
        // visibility.
        prepareRecyclerView();

        /* 상품 리스트 1회 이상 업데이트 필요*/
        if(getActivity() instanceof DownloadManagerIngangActivity) {
            /* 현재 화면이 자신의 것이라면 */
            if(((DownloadManagerIngangActivity) getActivity()).getCurrentPageFragment() == this) {
                if(mContext != null) {
                    // A refresh is requested only when this fragment is the activity's current
                    // page, and then only if nothing has been shown yet or the
                    // REFRESH_DOWNLOADED_PRODUCT setting is true.
                    if(mAdapter == null || AppSettings.Companion.getSettings(mContext).getBoolean("REFRESH_DOWNLOADED_PRODUCT")) {

                        Intent intent = new Intent(DownloadManagerIngangActivity.ACTION_PRODUCT_LIST_REFRESH);

                        mContext.sendBroadcast(intent);

                        // The flag is cleared right after broadcasting, so the forced refresh runs
                        // once per time it is set.
                        AppSettings.Companion.getSettings(mContext).set("REFRESH_DOWNLOADED_PRODUCT", false);
                    }
                }
            }
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(mDownloadService != null) {
            mDownloadService.removeOnDownloadCompletionListener(mOnDownloadCompletionListener);
        }

        if(mContext != null) {
            // Unregistering without a prior registration would throw; both steps are guarded by
            // the same mContext null check.
            mContext.unregisterReceiver(mRefreshRequestReceiver);
        }


        // Disposes subscriptions kept in this class's set.
        for (Disposable disposable : disposables) {
            if (!disposable.isDisposed()) {
                disposable.dispose();
            }
        }
    }

    public boolean isRefreshRequired() {

        Log.e(TAG, "isRefreshRequired()::mAdapter ===>>> " + (mAdapter == null ? "NULL" : mAdapter.getItemCount()));

        // True when no adapter has been installed or the installed adapter holds no items.
        if(mAdapter == null || (mAdapter != null && mAdapter.getItemCount() == 0)) {
            return true;
        }

        return false;
    }

    protected void prepareView() {

        ConnectionChecker checker = new ConnectionChecker(mContext);
        if(checker.isConnected()) {
            prepareRecyclerViewAfterSynchronizeServer();
        }
        else {
            prepareRecyclerView();
        }
    }

    protected void prepareRecyclerView() {
        Log.e(TAG, "prepareRecyclerView() called!");
        List<ProductListItem> productItems = getProductListItems();

        // A null or empty list hides the RecyclerView and shows the no-items view; mAdapter keeps
        // whatever adapter it held before.
        if(productItems == null || productItems.isEmpty()) {
            mProductRecyclerView.setVisibility(View.GONE);
            mNoItemsView.setVisibility(View.VISIBLE);
            return;
        }

        mNoItemsView.setVisibility(View.GONE);

        // A new adapter and layout manager are created on every call, replacing the previous ones
        // rather than updating them.
        ProductListAdapter adapter = createAdapter(productItems);
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(mContext);
        layoutManager.setJustifyContent(JustifyContent.SPACE_AROUND);

        mProductRecyclerView.setVisibility(View.VISIBLE);
        mProductRecyclerView.setLayoutManager(layoutManager);
        mProductRecyclerView.setAdapter(adapter);

        mAdapter = adapter;
    }

    protected void prepareRecyclerViewAfterSynchronizeServer() {

        // The spinner cannot be dismissed by touching outside it; the subclass's synchronizeServer
        // is responsible for dismissing it when the sync finishes.
        mLoadingDialog = new ProgressDialog(mContext);
        mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mLoadingDialog.setCanceledOnTouchOutside(false);
        mLoadingDialog.setMessage("불러오는 중...");
        mLoadingDialog.show();

        synchronizeServer();
    }

    protected abstract void synchronizeServer();
    protected abstract ProductListAdapter createAdapter(List<ProductListItem> productItems);
    protected abstract List<ProductListItem> getProductListItems();

    /**
     * Pairs a product with its payment; payment may be null, for items that have no payment.
     */
    public static class ProductListItem {
        public Product product;
        public Payment payment;

        public ProductListItem(Payment payment, Product product){
            this.payment = payment;
            this.product = product;
        }
    }

    /**
     * Subclasses may add subscriptions here so that onDestroy disposes any that are still active.
     */
    protected Set<Disposable> disposables = new HashSet<Disposable>();
}
