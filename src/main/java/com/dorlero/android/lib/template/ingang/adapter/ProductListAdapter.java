/*
 * Serves as the base adapter for downloaded-product cards that all use one layout. Subclasses
 * supply binding and the actual removal through remove(Product). showDeleteConfirmDialog refuses
 * deletion while media is playing or paused; otherwise it calls remove and then notifyItemRemoved
 * for the given position. Network state is sampled once in the constructor. synchronizeImage uses
 * that state, together with the download service's database manager, to refresh a local image file
 * and reload it on the main thread. The holder sizes each card for flexbox when the row's layout
 * params come from FlexboxLayoutManager.
 */
package com.dorlero.android.lib.template.ingang.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dorlero.android.lib.doyacmediaplayer.MediaService;
import com.dorlero.android.lib.template.domain.entity.Product;
import com.dorlero.android.lib.template.downloader.FileDownloader;
import com.dorlero.android.lib.template.ingang.R;
import com.dorlero.android.lib.template.ingang.downloader.DownloadServiceIngang;
import com.dorlero.android.lib.template.ingang.fragment.DownloadedProductListFragment;
import com.dorlero.android.lib.template.utils.GlideApp;
import com.dorlero.android.lib.template.utils.RemoteFileUtility;
import com.dorlero.libdoyacutils.ConnectionChecker;
import com.google.android.flexbox.FlexboxLayoutManager;

import java.util.List;

import okhttp3.Response;

public abstract class ProductListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "ProductListAdapter";
    protected Context mContext;
    /**
     * Stored here for subclasses; this class itself never calls it.
     */
    protected OnRemoveListener onRemoveListener;
    protected List<DownloadedProductListFragment.ProductListItem> mProductListItems;
    protected DownloadServiceIngang mDownloadService;
    /**
     * Sampled once at construction and not updated afterwards.
     */
    protected boolean mNetworkConnected;

    public void setOnRemoveListener(OnRemoveListener onRemoveListener) {
        this.onRemoveListener = onRemoveListener;
    }

    public ProductListAdapter(Context context, List<DownloadedProductListFragment.ProductListItem> productListItems, DownloadServiceIngang downloadService) {
        mContext = context;
        this.mProductListItems = productListItems;
        mDownloadService = downloadService;
        ConnectionChecker connectionChecker = new ConnectionChecker(context);
        mNetworkConnected = connectionChecker.isConnected();
    }

    @NonNull
    @Override
    public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_product, parent, false);
        return new RecyclerViewHolder(v);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mProductListItems == null ? 0 : mProductListItems.size();
    }

    /**
     * position is the row given to notifyItemRemoved after remove returns, so the item count must
     * already be one lower by then.
     */
    protected void showDeleteConfirmDialog(final Product product, final int position) {
        if (!isDeletable()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            alertDialogBuilder.setTitle("오류")
                    .setMessage("재생 중에는 삭제할 수 없습니다. 재생 중인 영상을 완전히 종료한 후 다시 시도해 주세요.");
            alertDialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialogBuilder.show();
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            alertDialogBuilder.setTitle(R.string.delete_confirm)
                    .setMessage(R.string.delete_confirm_text);
            alertDialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ProgressDialog progressDialog = new ProgressDialog(mContext);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage("삭제 중입니다.");
                    progressDialog.show();
                    // remove runs synchronously inside the click handler while the spinner is
                    // shown.
                    remove(product);
                    notifyItemRemoved(position);
                    progressDialog.dismiss();
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialogBuilder.show();
        }
    }

    /**
     * Does nothing when offline or when imageUri is not a "file:" URI. After syncFile completes,
     * the reload is posted to the main looper because Glide targets views. Both disk and memory
     * caching are skipped so that the refreshed file is read instead of a cached copy.
     */
    protected void synchronizeImage(final Uri imageUri, Uri finalImageUri, final ImageView targetView) {
        if (mNetworkConnected && imageUri.toString().startsWith("file:")) {
            RemoteFileUtility remoteFileUtility = new RemoteFileUtility(mDownloadService.getDatabaseManager());
            remoteFileUtility.syncFile(imageUri, finalImageUri, new FileDownloader.OnCompletionListener() {
                @Override
                public void onCompletion(Response response) {
                    Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            GlideApp.with(mContext).load(imageUri).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(targetView);
                        }
                    });
                }
            });
        }
    }

    /**
     * Uses the same rule as the lecture list: deletion is allowed only when no state exists, or
     * when the state is neither playing nor paused.
     */
    private static boolean isDeletable() {
        PlaybackStateCompat playbackState = MediaService.Companion.getPlaybackState();
        return playbackState == null ? true :
                (playbackState.getState() != PlaybackStateCompat.STATE_PLAYING && playbackState.getState() != PlaybackStateCompat.STATE_PAUSED);
    }

    protected static class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private View wrapper;
        private ImageView productImage;
        private TextView productTitle;
        private TextView productExpiry;
        private ImageButton productDeleteButton;

        public View getWrapper() {
            return wrapper;
        }

        public void setWrapper(View wrapper) {
            this.wrapper = wrapper;
        }

        public ImageView getProductImage() {
            return productImage;
        }

        public void setProductImage(ImageView productImage) {
            this.productImage = productImage;
        }

        public TextView getProductTitle() {
            return productTitle;
        }

        public void setProductTitle(TextView productTitle) {
            this.productTitle = productTitle;
        }

        public TextView getProductExpiry() {
            return productExpiry;
        }

        public void setProductExpiry(TextView productExpiry) {
            this.productExpiry = productExpiry;
        }

        public ImageButton getProductDeleteButton() {
            return productDeleteButton;
        }

        public void setProductDeleteButton(ImageButton productDeleteButton) {
            this.productDeleteButton = productDeleteButton;
        }

        RecyclerViewHolder(View itemView) {
            super(itemView);
            wrapper = itemView.findViewById(R.id.product_item_wrapper);
            // Only under flexbox does the card grow to fill its line within a 300–400 dp width; at
            // a density of 2.0 that gives 600 px minimum and 800 px maximum.
            ViewGroup.LayoutParams lp = wrapper.getLayoutParams();
            if (lp instanceof FlexboxLayoutManager.LayoutParams) {
                Context context = wrapper.getContext();
                float scale = context.getResources().getDisplayMetrics().density;
                int minWidthInDp = 300;
                int maxWidthInDp = 400;
                FlexboxLayoutManager.LayoutParams flexboxLp = (FlexboxLayoutManager.LayoutParams) lp;
                flexboxLp.setFlexGrow(1.0f);
                flexboxLp.setMinWidth(Math.round(minWidthInDp * scale));
                flexboxLp.setMaxWidth(Math.round(maxWidthInDp * scale));
            }
            productImage = itemView.findViewById(R.id.product_image);
            productTitle = itemView.findViewById(R.id.product_title);
            productExpiry = itemView.findViewById(R.id.product_expiry);
            productDeleteButton = itemView.findViewById(R.id.product_delete);
        }
    }

    /**
     * Callback type for subclasses that report a removed product.
     */
    public interface OnRemoveListener {
        void onRemove(Product product);
    }

    /**
     * Subclasses remove the product from their data here; showDeleteConfirmDialog calls this
     * before notifying the removal.
     */
    protected abstract void remove(Product model);
}
