/*
 * Binds downloaded courses into list rows, choosing each row's status text and tap behaviour from
 * the course type and its payment record. onBindViewHolder loads the cover image with caching off
 * and sends a SpecialCourse to the available branch. Other courses go by their paid, paused and
 * expired flags to one of four bind helpers, and the title gets a prefix for extension or retake
 * payments. The delete button and a long press both open the base class's delete confirmation.
 * remove deletes the course and its transient payment from storage, drops the matching list item
 * and notifies onRemoveListener.
 */
package com.dorlero.android.lib.template.ingang.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dorlero.android.lib.template.domain.entity.Product;
import com.dorlero.android.lib.template.ingang.activity.CourseDetailsActivity;
import com.dorlero.android.lib.template.ingang.domain.entity.Course;
import com.dorlero.android.lib.template.ingang.domain.entity.CoursePayment;
import com.dorlero.android.lib.template.ingang.domain.entity.SpecialCourse;
import com.dorlero.android.lib.template.ingang.domain.utility.CourseUtility;
import com.dorlero.android.lib.template.ingang.downloader.DownloadServiceIngang;
import com.dorlero.android.lib.template.ingang.fragment.DownloadedProductListFragment;
import com.dorlero.android.lib.template.utils.GlideApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CourseListAdapter extends ProductListAdapter {
    private static final String TAG = "CourseListAdapter";

    public CourseListAdapter(Context context, List<DownloadedProductListFragment.ProductListItem> productListItems, DownloadServiceIngang downloadService) {
        super(context, productListItems, downloadService);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        String title;
        // The item is read at the holder's adapter position. Its product is cast to Course, so
        // every item here must hold a Course, and every non-special item must also hold a
        // CoursePayment.
        DownloadedProductListFragment.ProductListItem productListItem = mProductListItems.get(holder.getAdapterPosition());
        final Course course = (Course) productListItem.product;
        final RecyclerViewHolder viewHolder = (RecyclerViewHolder) holder;
        Uri coverImageUri = course.getCoverImageUri(mContext);
        Log.e(TAG, "onBindViewHolder::coverImageUri ===>>> " + coverImageUri.toString());
        // Disk and memory caches are both disabled, so a cover rewritten at the same URI shows its
        // new contents on each bind.
        GlideApp.with(mContext)
            .load(coverImageUri)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .into(viewHolder.getProductImage());

        synchronizeImage(coverImageUri, course.getCoverImageWebUri(mContext), viewHolder.getProductImage());

        title = course.getTitle();

        // A SpecialCourse first gets the free-lecture label. bindAvailableCourse overwrites that
        // label with an end date if the course carries a transient payment.
        if (course instanceof SpecialCourse) {
            viewHolder.getProductExpiry().setText("무료 특강");
            bindAvailableCourse(viewHolder, course);
        } else {
            CoursePayment payment = (CoursePayment) productListItem.payment;
            Log.e(TAG, "payment.getNo()=" + payment.getNo());
            boolean isPaid = payment.isPaid();
            boolean isExpired = payment.isExpired();
            boolean isPaused = payment.isPaused();

            // Unpaid takes precedence over every other state, and among paid courses paused beats
            // expired. For example, a payment that is paid, paused and expired shows the paused
            // message with its start date.
            if (!isPaid) {
                bindNotPaidCourse(viewHolder, course);
            } else {
                if (isPaused)
                    bindPausedCourse(viewHolder, payment);
                else if (isExpired)
                    bindExpiredCourse(viewHolder);
                else
                    bindAvailableCourse(viewHolder, course);
            }

            // 2 = extension, 3 = retake
            switch (payment.getAbcGubun()) {
                // Any other code leaves the title unchanged. For example, code 2 with title "Math"
                // yields "[연장] Math".
                case 2:
                    title = "[연장] " + title;
                    break;
                case 3:
                    title = "[재수강] " + title;
                    break;
            }
        }

        viewHolder.getProductTitle().setText(title);
        viewHolder.getProductDeleteButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, not bind time, so it reflects any moves
                // since the row was bound.
                showDeleteConfirmDialog(course, holder.getAdapterPosition());
            }
        });

        viewHolder.getWrapper().setLongClickable(true);
        viewHolder.getWrapper().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showDeleteConfirmDialog(course, holder.getAdapterPosition());
                return true;
            }
        });
    }

    @Override
    protected void remove(Product product) {
        // Storage is cleaned before the list: course files and records first, then the payment
        // row, then the in-memory item, and the listener is called last.
        Course course = (Course) product;
        CourseUtility.remove(course, mDownloadService.getDatabaseManager());
        // The payment is deleted only when one is attached to the course; a SpecialCourse may have
        // none.
        if (course.getTransientCoursePayment() != null) {
            mDownloadService.getIngangDaoSession().getCoursePaymentDao().delete(course.getTransientCoursePayment());
        }

        DownloadedProductListFragment.ProductListItem foundItem = null;
        for(DownloadedProductListFragment.ProductListItem productListItem : mProductListItems) {
            // Matches by equals and stops at the first hit, so only one item is removed even if
            // duplicates exist.
            if (productListItem.product.equals(product)) {
                foundItem = productListItem;
                break;
            }
        }

        if (foundItem != null) {
            mProductListItems.remove(foundItem);
        }

        if (onRemoveListener != null) {
            onRemoveListener.onRemove(course);
        }
    }

    /**
     * Unpaid rows never open the detail screen; a tap only shows a toast.
     */
    private void bindNotPaidCourse(RecyclerViewHolder vh, Course course) {
        vh.getProductExpiry().setText("[결제 취소된 강의]");
        vh.getWrapper().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mContext, "결제가 취소된 강의입니다.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows the date the pause ends, formatted in the device's default locale, and blocks opening
     * with a toast.
     */
    private void bindPausedCourse(RecyclerViewHolder vh, CoursePayment payment) {
        Date startDate = payment.getStartDate();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy년 MM월 dd일", Locale.getDefault());
        String dateString = sdf.format(startDate);
        vh.getProductExpiry().setText("[휴강중] " + dateString + "부터 이용가능");
        vh.getWrapper().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mContext, "휴강중인 강의입니다. 휴강 해제 후 이용해주세요.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Expired rows also block opening and only tell the user to extend or retake the course.
     */
    private void bindExpiredCourse(RecyclerViewHolder vh) {
        vh.getProductExpiry().setText("기한만료");
        vh.getWrapper().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mContext, "만료된 강의입니다. 연장 또는 재수강 후 이용해주세요.", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void bindAvailableCourse(RecyclerViewHolder vh, final Course course) {
        // Without a transient payment the expiry text is not set here, so a SpecialCourse keeps
        // the label set by onBindViewHolder.
        if (course.getTransientCoursePayment() != null) {
            Date endDate = course.getTransientCoursePayment().getEndDate();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy년 MM월 dd일", Locale.getDefault());
            String dateString = sdf.format(endDate);
            vh.getProductExpiry().setText(dateString + "까지 이용가능");
        }

        vh.getWrapper().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "강좌 클릭!!! 상세 페이지 불러오기 시작!!!!");
                Intent intent = new Intent(mContext, CourseDetailsActivity.class);
                // The extra key is the runtime class's simple name, so a Course and a
                // SpecialCourse pass their entity id under different keys.
                intent.putExtra(course.getClass().getSimpleName(), course.getEntityId());
                mContext.startActivity(intent);
            }
        });
    }

}
