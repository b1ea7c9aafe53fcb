/*
 * Builds the downloaded-courses list from the current user's visible course payments, each paired
 * with its course, plus every special course, sorted so active payments come first. When the base
 * class finds a connection, synchronizeServer refreshes the payments through CoursePaymentService,
 * then dismisses the base class's loading dialog and, on success, rebuilds the list through
 * prepareRecyclerView. That rebuild calls getProductListItems and then createAdapter. Instances
 * must come from newInstance, which sets the context and download service the base class relies on
 * and registers its completion listener. Subscriptions from the sync are kept in a set and
 * disposed when the fragment is destroyed.
 */
package com.dorlero.android.lib.template.ingang.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import com.dorlero.android.lib.template.domain.entity.DownloadQueueEntry;
import com.dorlero.android.lib.template.domain.entity.DownloadQueueEntryDao;
import com.dorlero.android.lib.template.domain.entity.Payment;
import com.dorlero.android.lib.template.domain.entity.Product;
import com.dorlero.android.lib.template.ingang.adapter.CourseListAdapter;
import com.dorlero.android.lib.template.ingang.adapter.ProductListAdapter;
import com.dorlero.android.lib.template.ingang.domain.DatabaseManagerIngang;
import com.dorlero.android.lib.template.ingang.domain.entity.Course;
import com.dorlero.android.lib.template.ingang.domain.entity.CoursePayment;
import com.dorlero.android.lib.template.ingang.domain.entity.MiniCourse;
import com.dorlero.android.lib.template.ingang.domain.entity.RegularCourse;
import com.dorlero.android.lib.template.ingang.domain.entity.SpecialCourse;
import com.dorlero.android.lib.template.ingang.domain.service.CoursePaymentService;
import com.dorlero.android.lib.template.ingang.domain.service.SpecialCourseService;
import com.dorlero.android.lib.template.ingang.domain.utility.CourseUtility;
import com.dorlero.android.lib.template.ingang.downloader.DownloadServiceIngang;
import com.dorlero.android.lib.template.settings.AppSettings;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.greendao.query.QueryBuilder;

public class DownloadedCourseListFragment extends DownloadedProductListFragment {

    private static final String TAG = "DCourseListFragment";

    /**
     * Fields are assigned directly and not saved in fragment arguments, so only an instance made
     * here has mContext and mDownloadService. Without them the base onCreate skips receiver
     * registration and getProductListItems returns null. The completion listener added here is
     * removed by the base onDestroy.
     */
    public static DownloadedCourseListFragment newInstance(Context context, DownloadServiceIngang downloadService){
        DownloadedCourseListFragment fragment = new DownloadedCourseListFragment();

        fragment.mContext = context;
        fragment.mDownloadService = downloadService;
        fragment.mDownloadService.addOnDownloadCompletionListener(fragment.mOnDownloadCompletionListener);

        return fragment;
    }

    /**
     * This field hides the base class's protected set of the same name, so subscriptions added by
     * this class's observer land here and are disposed only by the loop in this class's onDestroy.
     */
    private Set<Disposable> disposables = new HashSet<Disposable>();

    @Override
    public void onDestroy() {
        super.onDestroy();
        // super.onDestroy has already cleared the base set; this loop disposes any sync still in
        // flight so its callbacks stop reaching a destroyed fragment.
        for (Disposable disposable : disposables) {
            if (!disposable.isDisposed()) {
                disposable.dispose();
            }
        }
    }

    @Override
    protected void synchronizeServer() {
        // Syncs payments for the user id stored in settings; the Single emits the refreshed
        // payment list or an error.
        CoursePaymentService service = new CoursePaymentService(mDownloadService.getDatabaseManager());

        service.listAfterSynchronizing(AppSettings.Companion.getSettings(mDownloadService).getUserId()).subscribe(new SingleObserver<List<CoursePayment>>() {

            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onSuccess(List<CoursePayment> coursePayments) {
                // mLoadingDialog is created and shown by prepareRecyclerViewAfterSynchronizeServer
                // just before this method runs, and each outcome dismisses it.
                if (mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }

                // The emitted list is not used directly; the view is rebuilt by re-reading
                // payments from the database in getProductListItems.
                prepareRecyclerView();
            }

            @Override
            public void onError(Throwable e) {
                if (mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }

                // On failure the list is left as it was and the throwable's message is shown in a
                // plain dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage(e.getMessage()).create().show();
            }
        });
    }

    @Override
    protected List<ProductListItem> getProductListItems() {

        // A null result makes the base prepareRecyclerView hide the list and show the no-items
        // view, the same as an empty list.
        if (mDownloadService == null) {
            return null;
        }

        DatabaseManagerIngang databaseManager = mDownloadService.getDatabaseManager();

        List<ProductListItem> list = new ArrayList<ProductListItem>();

        CoursePaymentService coursePaymentService = new CoursePaymentService(databaseManager);

        List<CoursePayment> coursePaymentList = coursePaymentService.list(AppSettings.Companion.getSettings(mDownloadService).getUserId());
        if(coursePaymentList != null && !coursePaymentList.isEmpty()) {
            for(CoursePayment coursePayment : coursePaymentList) {

                // Payments marked not visible never reach the screen.
                if(!coursePayment.isVisible()) {
                    continue;
                }

                // A payment whose course cannot be resolved from the database is dropped, so the
                // list may hold fewer items than there are visible payments.
                Course course = CourseUtility.getCourseByPayment(coursePayment, databaseManager);
                if(course != null){
                    list.add(new ProductListItem(coursePayment, course));
                }
            }
        }

        SpecialCourseService specialCourseService = new SpecialCourseService(databaseManager);

        // Special courses are added for any user with a null payment, which the comparator below
        // relies on to place them last.
        List<SpecialCourse> specialCourseList = specialCourseService.getAll();
        if(specialCourseList != null && !specialCourseList.isEmpty()) {
            for(SpecialCourse specialCourse : specialCourseList) {
                list.add(new ProductListItem(null, specialCourse));
            }
        }

        // Items with a payment sort before special courses. Payments neither expired nor paused
        // come first, and within each group the one that ends first comes first; equal items
        // compare as 0. The cast holds because every non-null payment added above is a
        // CoursePayment.
        Collections.sort(list, new Comparator<ProductListItem>() {
            @Override
            public int compare(ProductListItem o1, ProductListItem o2) {
                if(o1.payment == null){
                    return o2.payment == null ? 0 : 1;
                }
                else if(o2.payment == null){
                    return -1;
                }
                // A payment counts as active only if it is neither expired nor paused; an expired
                // but unpaused payment is inactive.
                boolean active1 = !o1.payment.isExpired() && !((CoursePayment)o1.payment).isPaused();
                boolean active2 = !o2.payment.isExpired() && !((CoursePayment)o2.payment).isPaused();
                if(active1 != active2){
                    return active1 ? -1 : 1;
                }
                else{
                    // Both items have the same active state here. For example, two active payments
                    // ending on dates D1 earlier than D2 sort D1 first, and an active payment
                    // still sorts before an expired one whatever their end dates.
                    return o1.payment.getEndDate().compareTo(o2.payment.getEndDate());
                }
            }
        });

        return list;
    }

    @Override
    protected ProductListAdapter createAdapter(List<ProductListItem>  productItems) {
        // Each rebuild creates a fresh CourseListAdapter over the new items, bound to the download
        // service.
        ProductListAdapter adapter = new CourseListAdapter(getContext(), productItems, mDownloadService);
        adapter.setOnRemoveListener(new ProductListAdapter.OnRemoveListener() {

            @Override
            public void onRemove(Product product) {

                // After a removal the whole list is re-read from the database rather than patched
                // in the adapter.
                prepareRecyclerView();
            }
        });

        return adapter;
    }

    /**
     * Loads the course entities for finished downloads of the three course types. Regular and mini
     * courses are given the user's active payment; special courses are returned without one.
     */
    private List<Course> getDownloadedList() {

        DownloadQueueEntryDao downloadQueueEntryDao = mDownloadService.getDaoSession().getDownloadQueueEntryDao();
        QueryBuilder<DownloadQueueEntry> queryBuilder = downloadQueueEntryDao.queryBuilder();

        // greenDAO joins the where and or calls with AND, so a row matches only if CompleteDate is
        // set and its EntityType is one of the three class names.
        queryBuilder.distinct()
                .where(DownloadQueueEntryDao.Properties.CompleteDate.isNotNull())
                .or(DownloadQueueEntryDao.Properties.EntityType.eq(RegularCourse.class.getSimpleName()), DownloadQueueEntryDao.Properties.EntityType.eq(MiniCourse.class.getSimpleName()), DownloadQueueEntryDao.Properties.EntityType.eq(SpecialCourse.class.getSimpleName()));

        // With no matching rows the method returns null, not an empty list.
        if(queryBuilder.count() > 0) {

            List<Course> downloadedList = new ArrayList<Course>();

            CoursePaymentService coursePaymentService = new CoursePaymentService(mDownloadService.getDatabaseManager());

            String userId = AppSettings.Companion.getSettings(mContext).getUserId();

            List<DownloadQueueEntry> downloadEntryList = queryBuilder.list();
            for(DownloadQueueEntry entry : downloadEntryList) {

                Log.e(TAG, "entry.getEntityId()=" + entry.getEntityId());
                Log.e(TAG, "entry.getEntityType()=" + entry.getEntityType());

                // Entity types are compared against the same simple class names used in the query,
                // so each returned row falls into one of these branches.
                if(entry.getEntityType().equals(RegularCourse.class.getSimpleName())) {
                    RegularCourse course = mDownloadService.getIngangDaoSession().getRegularCourseDao().load(entry.getEntityId());
                    // The attached payment comes from getActiveFrom for this course and user.
                    course.setCoursePayment(coursePaymentService.getActiveFrom(course, userId));
                    downloadedList.add(course);
                }
                else if(entry.getEntityType().equals(MiniCourse.class.getSimpleName())) {
                    MiniCourse course = mDownloadService.getIngangDaoSession().getMiniCourseDao().load(entry.getEntityId());
                    course.setCoursePayment(coursePaymentService.getActiveFrom(course, userId));
                    downloadedList.add(course);
                }
                else if(entry.getEntityType().equals(SpecialCourse.class.getSimpleName())) {
                    downloadedList.add(mDownloadService.getIngangDaoSession().getSpecialCourseDao().load(entry.getEntityId()));
                }
            }

            return downloadedList;
        }

        return null;
    }
}
