/*
 * Hosts a two-page ViewPager, with downloaded courses on one page and the download queue on the
 * other, backed by a bound DownloadServiceIngang. init binds the service only when a user id is
 * stored. The pager and tabs are built only in onServiceConnected, because each page fragment is
 * created with the service instance. If the launching intent carries a data Uri, it is parsed into
 * a lecture or course downloader, and startDownload subscribes to that downloader's enqueueing
 * while an indefinite snackbar is shown. The service's completion, cancel and error listeners
 * share hideDownloadingSnackbar, and onDestroy detaches them, unbinds and disposes every
 * subscription collected in disposables.
 */
package com.dorlero.android.lib.template.ingang.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorlero.android.lib.doyacmediaplayer.VideoQuality;
import com.dorlero.android.lib.template.downloader.DownloadService;
import com.dorlero.android.lib.template.downloader.Downloader;
import com.dorlero.android.lib.template.ingang.R;
import com.dorlero.android.lib.template.ingang.domain.entity.Course;
import com.dorlero.android.lib.template.ingang.domain.entity.MiniCourse;
import com.dorlero.android.lib.template.ingang.domain.entity.RegularCourse;
import com.dorlero.android.lib.template.ingang.domain.entity.SpecialCourse;
import com.dorlero.android.lib.template.ingang.downloader.CourseDownloader;
import com.dorlero.android.lib.template.ingang.downloader.DownloadRequestIngang;
import com.dorlero.android.lib.template.ingang.downloader.DownloadServiceIngang;
import com.dorlero.android.lib.template.ingang.downloader.LectureDownloader;
import com.dorlero.android.lib.template.ingang.downloader.MiniCourseDownloader;
import com.dorlero.android.lib.template.ingang.downloader.RegularCourseDownloader;
import com.dorlero.android.lib.template.ingang.downloader.SpecialCourseDownloader;
import com.dorlero.android.lib.template.ingang.fragment.DownloadQueueEntryListFragment;
import com.dorlero.android.lib.template.ingang.fragment.DownloadedCourseListFragment;
import com.dorlero.android.lib.template.settings.AppSettings;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.material.components.utils.ViewAnimation;

import io.reactivex.disposables.Disposable;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DownloadManagerIngangActivity extends AppCompatActivity {
    private static final String TAG = "DManagerIngangActivity";
    /**
     * Int extra read in onServiceConnected to choose the first page. When the intent also carries
     * a data Uri, the queue page is chosen instead.
     */
    public static final String EXTRA_KEY_PAGE = "EXTRA_KEY_PAGE";

    /**
     * These constants double as adapter positions and tab indices. getCount is derived from the
     * queue page plus one, so the queue page must stay the highest index.
     */
    public static final int PAGE_NUMBER_DOWNLOADED_COURSE_LIST = 0;
    public static final int PAGE_NUMBER_DOWNLOAD_QUEUE_ENTRY_LIST = 1;

    /**
     * Set from setPrimaryItem, so it stays null until the pager has chosen its visible page.
     */
    protected Fragment mCurrentPageFragment;
    protected FloatingActionButton fabToggle;

    private View mWrapperDeleteAllCompleted, mWrapperRefresh;
    private View mBackDrop;

    // Fragment(page)는 서로 다른 Fragment이지만, bindService 후 받은 DownloadServiceIngang는 하나의 Instance이다.
    private DownloadServiceIngang mDownloadService;

    private SectionsPagerAdapter mSectionsPagerAdapter;

    // 한 화면(page) 전체를 Swipe 해서 Fragment를 좌/우로 선택할 수 있게 해주는 ViewPager
    protected ViewPager mViewPager;

    /**
     * Every listener routes to hideDownloadingSnackbar. Keeping them in fields means the same
     * lambda instances added in onServiceConnected are the ones passed to the remove calls in
     * onServiceDisconnected and onDestroy.
     */
    protected DownloadService.OnDownloadCompletionListener downloadCompletionListener = curDownloadEntry -> hideDownloadingSnackbar();
    protected DownloadService.OnDownloadCancelListener downloadCancelListener = curDownloadEntry -> hideDownloadingSnackbar();
    protected DownloadService.OnDownloadErrorListener downloadErrorListener = (curDownloadEntry, e) -> hideDownloadingSnackbar();

    /**
     * Rebuilt on each startDownload call, so only the most recent snackbar is tracked.
     */
    protected @Nullable Snackbar downloadingSnackbar;
    /**
     * The subscription from the latest startDownload call. It is disposed by cancelAllDownload and
     * checked by hideDownloadingSnackbar.
     */
    protected @Nullable Disposable downloadEnqueueingTask;
    /**
     * Collects every enqueue subscription, and is also handed to each downloader, so that
     * onDestroy can dispose of all of them in one pass.
     */
    protected Set<Disposable> disposables = new HashSet<>();

    /**
     * Dismisses the snackbar only when all four checks pass: a task exists, it is disposed, the
     * service is connected, and the service reports completion. A completion event that arrives
     * while the enqueue task is still live therefore leaves the snackbar visible.
     */
    protected void hideDownloadingSnackbar() {
        if (null != downloadEnqueueingTask) {
            if (downloadEnqueueingTask.isDisposed()) {
                if (null != mDownloadService && mDownloadService.isCompleted()) {
                    if (null != downloadingSnackbar && downloadingSnackbar.isShown()) {
                        downloadingSnackbar.dismiss();
                    }
                }
            }
        }
    }

    /**
     * Tab order must match the page constants, because the two pager/tab listeners map by index:
     * tab 0 is the course list and tab 1 is the progress queue.
     */
    protected void readyTabLayout(@NonNull TabLayout tabs) {
        tabs.addTab(tabs.newTab().setText("강의목록"));
        tabs.addTab(tabs.newTab().setText("진행상태"));
    }

    /**
     * Reads the request from query parameters. When a src parameter exists, the Uri it holds
     * replaces data, and typedPk, no and videoQuality are read from that inner Uri. For example,
     * typedPk=X&no=42 with no videoQuality gives a "Lecture" request for id 42 with a null
     * quality.
     */
    protected void startByDownloadIntent(Uri data, DownloadServiceIngang downloadService) {
        String downloadUrl = data.getQueryParameter("src");
        if (null != downloadUrl) {
            // 실제 다운로드 요청은 src 파라미터에 담긴 Uri를 사용한다.
            FirebaseCrashlytics.getInstance().log("downloadUrl=" + downloadUrl);
            data = Uri.parse(downloadUrl);
        }
        String typedPk = data.getQueryParameter("typedPk");
        // typedPk is needed on both paths: it is passed to LectureDownloader and it selects the
        // course type. Without it, no downloader is built.
        if (null == typedPk) {
            Toast.makeText(this, "잘못된 다운로드 요청입니다.", Toast.LENGTH_LONG).show();
            return;
        }
        String lectureNo = data.getQueryParameter("no");
        String videoQualityOrdinal = data.getQueryParameter("videoQuality");
        VideoQuality videoQuality = null;
        // A missing videoQuality leaves the quality null, and it is passed to the request
        // unchanged. Otherwise the parameter is read as an ordinal number.
        if (null != videoQualityOrdinal) {
            videoQuality = VideoQuality.getByOrdinal(Integer.valueOf(videoQualityOrdinal));
        }

        Downloader downloader = null;
        // A present no parameter selects a single-lecture download. Without it, the whole course
        // named by typedPk is downloaded, lectures included.
        if (null != lectureNo) {
            DownloadRequestIngang downloadRequestIngang = new DownloadRequestIngang("Lecture",  Long.parseLong(lectureNo), videoQuality);
            downloader = new LectureDownloader(downloadService, downloadRequestIngang, typedPk, disposables);
            downloader.setActivity(this);
        } else {
            downloader = makeCourseDownloader(typedPk, videoQuality);
        }
        // Only makeCourseDownloader can yield null here, when typedPk maps to no known course
        // type.
        if (null == downloader) {
            Toast.makeText(this, "잘못된 다운로드 요청입니다.", Toast.LENGTH_LONG).show();
        } else {
            startDownload(downloader, downloadService);
        }
    }

    public Fragment getCurrentPageFragment() {
        return mCurrentPageFragment;
    }

    /**
     * FragmentPagerAdapter calls getItem only when a page is first needed. Each fragment captures
     * mDownloadService at that moment, which is why the adapter is created inside
     * onServiceConnected.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            Log.e(TAG, "position="+position);
            switch (position) {
                case PAGE_NUMBER_DOWNLOAD_QUEUE_ENTRY_LIST:
                    fragment = DownloadQueueEntryListFragment.newInstance(DownloadManagerIngangActivity.this, mDownloadService);
                    break;
                case PAGE_NUMBER_DOWNLOADED_COURSE_LIST:
                    fragment = DownloadedCourseListFragment.newInstance(DownloadManagerIngangActivity.this, mDownloadService);
                    break;
            }
            return fragment;
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Records whichever fragment the pager reports as primary, so getCurrentPageFragment
            // follows swipes and tab taps.
            mCurrentPageFragment = (Fragment)object;

            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
            // Evaluates to 2, one page for each constant.
            return PAGE_NUMBER_DOWNLOAD_QUEUE_ENTRY_LIST+1;
        }
    }

    /**
     * Course.getCourseType resolves typedPk to an entity class, and a null class returns null at
     * once. Each of the three known classes gets a request labelled with its simple name plus the
     * matching downloader. Any other class leaves the result null, so the caller shows the
     * invalid-request toast.
     */
    private CourseDownloader makeCourseDownloader(String typedPk, VideoQuality videoQuality) {
        Class courseType = Course.getCourseType(typedPk);
        if (null == courseType) { return null; }
        Long id = Course.getEntityId(typedPk);
        CourseDownloader courseDownloader = null;

        DownloadRequestIngang downloadRequestIngang;
        if (courseType.equals(RegularCourse.class)) {
            downloadRequestIngang = new DownloadRequestIngang("RegularCourse", id.longValue(), videoQuality);
            courseDownloader = new RegularCourseDownloader(mDownloadService, downloadRequestIngang, disposables);
        } else if (courseType.equals(MiniCourse.class)) {
            downloadRequestIngang = new DownloadRequestIngang("MiniCourse", id.longValue(), videoQuality);
            courseDownloader = new MiniCourseDownloader(mDownloadService, downloadRequestIngang, disposables);
        } else if (courseType.equals(SpecialCourse.class)) {
            downloadRequestIngang = new DownloadRequestIngang("SpecialCourse", id.longValue(), videoQuality);
            courseDownloader = new SpecialCourseDownloader(mDownloadService, downloadRequestIngang, disposables);
        } else {
            courseDownloader = null;
        }
        if (null != courseDownloader) {
            // Whole-course requests always include their lectures, and the downloader gets this
            // activity.
            courseDownloader.setIncludeLectures(true);
            courseDownloader.setActivity(this);
        }
        return courseDownloader;
    }

    /**
     * True while the floating menu is expanded. It is flipped only by toggleFabMode.
     */
    private boolean mRotate = false;
    /**
     * Broadcast action sent by the refresh button and by the refresh menu item.
     */
    public static String ACTION_PRODUCT_LIST_REFRESH = "ACTION_PRODUCT_LIST_REFRESH";

    /**
     * DownloadService에 binding 되면 리스너를 등록하고 ViewPager와 Tabs를 구성한다.
     */
    protected ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
            mDownloadService = (DownloadServiceIngang)binder.getService();

            mDownloadService.addOnDownloadCompletionListener(downloadCompletionListener);
            mDownloadService.addOnDownloadCancelListener(downloadCancelListener);
            mDownloadService.addOnDownloadErrorListener(downloadErrorListener);

            mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

            // Set up the ViewPager with the sections adapter.
            mViewPager = findViewById(R.id.container);
            mViewPager.setAdapter(mSectionsPagerAdapter);

            /* -------------------------------------------------------------------------------------
               Tabs 설정
             ------------------------------------------------------------------------------------- */
            TabLayout tabs = findViewById(R.id.tabs);
            readyTabLayout(tabs);
            mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
            tabs.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));

            // Defaults to the course list when the extra is absent.
            int selectedPageNumber = getIntent().getIntExtra(EXTRA_KEY_PAGE, PAGE_NUMBER_DOWNLOADED_COURSE_LIST);

            Uri data = getIntent().getData();
            if (null != data) {
                Log.e(TAG, "다운로드 요청 발견!!!!!!!!!!!");
                Log.e(TAG, data.toString());
                selectedPageNumber = PAGE_NUMBER_DOWNLOAD_QUEUE_ENTRY_LIST;
                startByDownloadIntent(data, mDownloadService);
            }

            mViewPager.setCurrentItem(selectedPageNumber);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mDownloadService.removeOnDownloadCompletionListener(downloadCompletionListener);
            mDownloadService.removeOnDownloadCancelListener(downloadCancelListener);
            mDownloadService.removeOnDownloadErrorListener(downloadErrorListener);

            mDownloadService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    protected void handleNotLoginState() {
        Toast.makeText(this, "로그인이 필요한 서비스입니다.", Toast.LENGTH_SHORT).show();
        String redirectUrl = getString(R.string.url__login);
        // The single-argument URLEncoder.encode uses the platform default charset. Encoding is
        // needed so the login URL's own query survives inside the url parameter.
        String encoded= URLEncoder.encode(redirectUrl);
        final Intent intent = new Intent();
        Uri uri = Uri.parse(getString(R.string.applink_scheme) + "://webview?url=" + encoded);
        intent.setData(uri);
        startActivity(intent);
        finish();
    }

    /**
     * The login check runs before anything else. A logged-out user never reaches bindService or
     * setContentView, so mDownloadService stays null. The connection callback runs later on the
     * main thread, after setContentView, so the findViewById calls there find the pager and tabs.
     */
    protected void init() {
        String userId = AppSettings.Companion.getSettings(this).getUserId();
        boolean notLogin =  null == userId || userId.isEmpty();
        if (notLogin) {
            handleNotLoginState();
            return;
        }

        bindService(new Intent(this, DownloadServiceIngang.class), mServiceConnection, Context.BIND_AUTO_CREATE);

        setContentView(R.layout.activity_download_manager);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        initFloatingActionBars();
    }

    /**
     * The two action wrappers start hidden and the backdrop starts gone, matching mRotate being
     * false. Each wrapper and its button carry the same action, and each action ends by collapsing
     * the menu through toggleFabMode.
     */
    protected void initFloatingActionBars() {
        mBackDrop = findViewById(R.id.back_drop);
        FloatingActionButton fabDeleteAllCompleted = findViewById(R.id.delete_all_completed);
        FloatingActionButton fabRefresh = findViewById(R.id.refresh);
        fabToggle = findViewById(R.id.fab_toggle);
        fabToggle.hide();

        mWrapperDeleteAllCompleted = findViewById(R.id.wrapper_delete_all_completed);
        mWrapperRefresh = findViewById(R.id.wrapper_refresh);
        ViewAnimation.initShowOut(mWrapperDeleteAllCompleted);
        ViewAnimation.initShowOut(mWrapperRefresh);
        mBackDrop.setVisibility(View.GONE);

        fabToggle.setOnClickListener(v -> toggleFabMode(v));
        // Tapping the backdrop, which is visible only while the menu is expanded, collapses the
        // menu.
        mBackDrop.setOnClickListener(v -> toggleFabMode(fabToggle));
        mWrapperDeleteAllCompleted.setOnClickListener(v -> {
            hideAllDownloadCompleted();
            toggleFabMode(fabToggle);
        });
        mWrapperRefresh.setOnClickListener(v -> {
            sendBroadcast(new Intent(ACTION_PRODUCT_LIST_REFRESH));
            toggleFabMode(fabToggle);
            // Page 0 is PAGE_NUMBER_DOWNLOADED_COURSE_LIST, so a refresh always returns to the
            // course list.
            mViewPager.setCurrentItem(0);
        });

        fabDeleteAllCompleted.setOnClickListener(v -> {
            hideAllDownloadCompleted();
            toggleFabMode(fabToggle);
        });

        fabRefresh.setOnClickListener(v -> {
            sendBroadcast(new Intent(ACTION_PRODUCT_LIST_REFRESH));
            toggleFabMode(fabToggle);
            mViewPager.setCurrentItem(0);
        });
    }

    /**
     * Calls mDownloadService directly, so the service must already be connected.
     */
    protected void hideAllDownloadCompleted() {
        mDownloadService.hideAllCompleted();
        Toast.makeText(getApplicationContext(), "기록을 모두 삭제했습니다.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Reached from the snackbar's cancel action, so downloadingSnackbar is set here. Disposing the
     * enqueue task stops further entries from being queued after the service's queue is cancelled.
     */
    protected void cancelAllDownload() {
        mDownloadService.cancelAll(true);
        if (null != downloadEnqueueingTask && !downloadEnqueueingTask.isDisposed()) {
            downloadEnqueueingTask.dispose();
        }
        if (downloadingSnackbar.isShown()) {
            downloadingSnackbar.dismiss();
        }
        Toast.makeText(getApplicationContext(), "모든 다운로드가 취소되었습니다.", Toast.LENGTH_SHORT).show();
    }

    /**
     * rotateFab returns the new state, which is stored as mRotate. True shows both wrappers and
     * the backdrop; false hides them again.
     */
    private void toggleFabMode(View v) {
        mRotate = ViewAnimation.rotateFab(v, !mRotate);
        if (mRotate) {
            ViewAnimation.showIn(mWrapperDeleteAllCompleted);
            ViewAnimation.showIn(mWrapperRefresh);
            mBackDrop.setVisibility(View.VISIBLE);
        } else {
            ViewAnimation.showOut(mWrapperDeleteAllCompleted);
            ViewAnimation.showOut(mWrapperRefresh);
            mBackDrop.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_download_manager, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh item repeats the floating refresh action without collapsing a menu.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.applink_scheme) + "://setting"));
            // With SINGLE_TOP and CLEAR_TOP, an existing settings activity in the task is reused,
            // and the activities above it are closed instead of a new copy being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_hide_all_download_complete) {
            hideAllDownloadCompleted();
            return true;
        } else if (id == R.id.action_refresh) {
            sendBroadcast(new Intent(ACTION_PRODUCT_LIST_REFRESH));
            mViewPager.setCurrentItem(0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only while connected, removing the listeners onServiceConnected registered (the
        // service outlives this screen). mDownloadService is null if init returned early for a
        // logged-out user or after onServiceDisconnected.
        if (null != mDownloadService) {
            mDownloadService.removeOnDownloadCompletionListener(downloadCompletionListener);
            mDownloadService.removeOnDownloadCancelListener(downloadCancelListener);
            mDownloadService.removeOnDownloadErrorListener(downloadErrorListener);
            unbindService(mServiceConnection);
        }
        // Disposes every subscription collected here, including those added by downloaders through
        // the shared set, and skips any already disposed.
        Iterator<Disposable> disposableIterator = disposables.iterator();
        while (disposableIterator.hasNext()) {
            Disposable disposable = disposableIterator.next();
            if (!disposable.isDisposed()) {
                disposable.dispose();
            }
        }
    }

    /**
     * The snackbar is created before subscribing, so callbacks that run during the subscribe call
     * find it non-null. Each emitted downloadable calls start on the service. An error shows a
     * toast with its message, logs it and dismisses the snackbar. The task is then stored for
     * onDestroy.
     */
    protected void startDownload(Downloader downloader, DownloadService downloadService) {
        downloadingSnackbar = Snackbar.make(mViewPager, "다운로드 진행 중...", Snackbar.LENGTH_INDEFINITE);
        downloadEnqueueingTask = downloader.downloadRx()
                .subscribe(downloadable -> {
                    downloadService.start();
                }, e -> {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.e(TAG, e.getMessage(), e);
                    if (downloadingSnackbar.isShown()) {
                        downloadingSnackbar.dismiss();
                    }
                });
        // The cancel action cancels every queued download in the service, not just this request.
        downloadingSnackbar.setAction("취소", view -> cancelAllDownload());
        downloadingSnackbar.show();
        disposables.add(downloadEnqueueingTask);
    }
}
