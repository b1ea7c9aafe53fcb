/*
 * Shows one course's header and its lectures in a list, loading the course by whichever of three
 * id extras the intent carries, and keeps the list in step with a bound download service. onCreate
 * loads the course, binds to the service, fills the header, builds a flat lecture list, and
 * validates downloaded files only when no lecture of the course is queued. While bound, a
 * completion listener refreshes the row of a lecture whose binaries have all finished, and
 * validation marks rows that have errors and shows a result dialog. Scrolling hides or shows the
 * bottom navigation, and the app bar offset switches between the expanded header and the collapsed
 * toolbar. onDestroy closes the database manager, unbinds the service and disposes the collected
 * subscriptions.
 */
package com.dorlero.android.lib.template.ingang.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dorlero.android.lib.template.domain.entity.BinaryDownloadQueueEntry;
import com.dorlero.android.lib.template.domain.entity.DownloadQueueEntry;
import com.dorlero.android.lib.template.domain.entity.DownloadQueueEntryDao;
import com.dorlero.android.lib.template.downloader.DownloadService;
import com.dorlero.android.lib.template.downloader.Downloadable;
import com.dorlero.android.lib.template.fragment.PushDialogFragment;
import com.dorlero.android.lib.template.ingang.R;
import com.dorlero.android.lib.template.ingang.adapter.LectureListAdapter;
import com.dorlero.android.lib.template.ingang.domain.DatabaseManagerIngang;
import com.dorlero.android.lib.template.ingang.domain.entity.Course;
import com.dorlero.android.lib.template.ingang.domain.entity.CoursePayment;
import com.dorlero.android.lib.template.ingang.domain.entity.Lecture;
import com.dorlero.android.lib.template.ingang.domain.entity.LectureContainer;
import com.dorlero.android.lib.template.ingang.domain.entity.MiniCourse;
import com.dorlero.android.lib.template.ingang.domain.entity.RegularCourse;
import com.dorlero.android.lib.template.ingang.domain.entity.SpecialCourse;
import com.dorlero.android.lib.template.ingang.domain.service.CoursePaymentService;
import com.dorlero.android.lib.template.ingang.domain.service.LectureLastPositionService;
import com.dorlero.android.lib.template.ingang.domain.service.LectureService;
import com.dorlero.android.lib.template.ingang.domain.service.MiniCourseService;
import com.dorlero.android.lib.template.ingang.domain.service.RegularCourseService;
import com.dorlero.android.lib.template.ingang.domain.service.SpecialCourseService;
import com.dorlero.android.lib.template.ingang.domain.utility.CourseUtility;
import com.dorlero.android.lib.template.ingang.domain.utility.LectureUtility;
import com.dorlero.android.lib.template.ingang.downloader.DownloadServiceIngang;
import com.dorlero.android.lib.template.ingang.downloader.VideoDownloadable;
import com.dorlero.android.lib.template.settings.AppSettings;
import com.dorlero.libdoyacutils.ConnectionChecker;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.greenrobot.greendao.query.QueryBuilder;

public class CourseDetailsActivity extends AppCompatActivity implements AppBarLayout.OnOffsetChangedListener {
    private static final String TAG = "CourseDetailsActivity";

    private DatabaseManagerIngang mDatabaseManager;
    private Course mCourse;
    /**
     * Shared with the adapter and CourseUtility so that the subscriptions they add are all
     * disposed together in onDestroy; being a set, adding the same Disposable twice keeps one
     * entry.
     */
    private Set<Disposable> disposables = new HashSet<>();

    private RecyclerView mLectureList;
    private ImageView mCourseImage;
    private TextView mCourseTitle;
    private TextView mTeacherName;
    private ImageView mTeacherImage;

    private TextView mLectureQuantity;
    private TextView mCourseExpiry;
    private View mDownloadAllButton;

    private TextView mToolbarTitle;
    private Toolbar mToolbar;

    private BottomNavigationView mBottomNavigation;
    /**
     * Holds the last requested state of the bottom navigation, so animateNavigation can skip a
     * request that matches it.
     */
    boolean isNavigationHide = false;

    private PushDialogFragment mDialogFragment;

    /**
     * Must run after setContentView, because findViewById searches the inflated layout; onCreate
     * calls it before any of these fields is used.
     */
    private void bindView() {
        mLectureList = findViewById(R.id.rv_lecture_list);
        mCourseImage = findViewById(R.id.product_image);
        mCourseTitle = findViewById(R.id.product_title);
        mTeacherImage = findViewById(R.id.course_teacher_image);
        mTeacherName = findViewById(R.id.course_teacher_name);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mLectureQuantity = findViewById(R.id.course_lecture_quantity);
        mCourseExpiry = findViewById(R.id.product_expiry);
        mDownloadAllButton = findViewById(R.id.course_download_all_button);
        mToolbar = findViewById(R.id.toolbar);
        mBottomNavigation = findViewById(R.id.navigation);
    }

    private void animateNavigation(final boolean hide) {
        // Returns when the requested state equals the current one, so a scroll that keeps going
        // one way does not restart the animation on every callback.
        if (isNavigationHide && hide || !isNavigationHide && !hide)
            return;

        isNavigationHide = hide;
        // Hiding moves the bar down by twice its height, for example 112 px for a 56 px bar, which
        // is farther than its own height; showing returns the translation to 0.
        int moveY = hide ? (2*mBottomNavigation.getHeight()) : 0;
        // Each animation waits 100 ms, then runs for 300 ms.
        mBottomNavigation.animate().translationY(moveY).setStartDelay(100).setDuration(300).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_details);

        bindView();

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AppBarLayout appBarLayout = findViewById(R.id.abl_home);
        appBarLayout.addOnOffsetChangedListener(this);

        NestedScrollView nestedScrollView = findViewById(R.id.nested_scroll_view);
        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // A falling scrollY, which means scrolling back up, shows the bar and a rising one
                // hides it; an equal value changes nothing.
                if (scrollY < oldScrollY)
                    animateNavigation(false);
                if (scrollY > oldScrollY)
                    animateNavigation(true);
            }
        });

        // Returning true marks the tap as handled; any other item id returns false.
        mBottomNavigation.setOnNavigationItemSelectedListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.navigation_download_all) {
                handleDownloadAll();
                return true;
            }
            if (itemId == R.id.navigation_validate) {
                // Passes true so that a dialog appears even when no errors are found, unlike the
                // automatic run at the end of onCreate.
                validateFiles(true);
                return true;
            }
            return false;
        });

        mDatabaseManager = new DatabaseManagerIngang(this);

        // Each extra defaults to 0, which counts as absent. The three lookups run in order, and a
        // later non-zero id replaces the course found by an earlier one, so a special course id
        // would win over the other two.
        long regularCourseId = getIntent().getLongExtra(RegularCourse.class.getSimpleName(), 0);
        if (regularCourseId != 0) {
            mCourse = new RegularCourseService(mDatabaseManager).get(regularCourseId);
        }

        long miniCourseId = getIntent().getLongExtra(MiniCourse.class.getSimpleName(), 0);
        if (miniCourseId != 0) {
            mCourse = new MiniCourseService(mDatabaseManager).get(miniCourseId);
        }

        long specialCourseId = getIntent().getLongExtra(SpecialCourse.class.getSimpleName(), 0);
        if (specialCourseId != 0) {
            mCourse = new SpecialCourseService(mDatabaseManager).get(specialCourseId);
        }

        // This return comes after mDatabaseManager is created, so onDestroy can still close it. It
        // also comes before bindService, so mDownloadService stays null and onDestroy attempts no
        // unbind.
        if (mCourse == null) {
            Toast.makeText(this, "열고자 하는 강좌 정보를 찾을 수 없습니다.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Intent intent = new Intent(CourseDetailsActivity.this, DownloadServiceIngang.class);
        // BIND_AUTO_CREATE creates the service if it is not running. mDownloadService is set
        // later, in onServiceConnected, so completion events only arrive after that callback.
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

        createHeaderView();

        LectureLastPositionService lastPositionService = new LectureLastPositionService(mDatabaseManager);

        // Flattens the containers in their order into one list. Each lecture gets a transient link
        // to the course and its saved last position before the list goes to the adapter along with
        // the shared disposables.
        if (mLectureList.getAdapter() == null) {
            List<Lecture> lectures = new ArrayList<>();
            for (LectureContainer container : mCourse.getLectureContainers()) {
                for (Lecture lecture : container.getLectures()) {
                    lecture.setTransientCourse(mCourse);
                    lecture.setTransientLastPosition(lastPositionService.getBy(lecture));
                    lectures.add(lecture);
                }
            }
            mLectureList.setLayoutManager(new LinearLayoutManager(this));
            mLectureList.setAdapter(new LectureListAdapter(this, lectures, disposables));
        } else {
            runOnUiThread(() -> mLectureList.getAdapter().notifyDataSetChanged());
        }

        // Files are only validated automatically when nothing of this course is queued for download
        boolean isEnqueued = false;
        // The break leaves only the inner loop, so later containers are still scanned, but that
        // cannot turn a true result back to false.
        for (LectureContainer lectureContainer : mCourse.getLectureContainers()) {
            for (Lecture lecture : lectureContainer.getLectures()) {
                if (isEnqueued(lecture)) {
                    isEnqueued = true;
                    break;
                }
            }
        }

        if (!isEnqueued)
            validateFiles(false);
    }

    /**
     * Queries the queue entries whose EntityType equals the simple name of the item's runtime
     * class and whose EntityId matches, then returns true at the first entry with an equal id.
     */
    private boolean isEnqueued(Downloadable item) {
        DownloadQueueEntryDao dao = mDatabaseManager.getDaoSession().getDownloadQueueEntryDao();
        QueryBuilder<DownloadQueueEntry> queryBuilder = dao.queryBuilder();
        queryBuilder.where(DownloadQueueEntryDao.Properties.EntityType.eq(item.getClass().getSimpleName()), DownloadQueueEntryDao.Properties.EntityId.eq(item.getEntityId()));
        List<DownloadQueueEntry> queryResultList = queryBuilder.list();
        // A null result list is treated like an empty one: not queued.
        if (queryResultList == null)
            return false;
        for (DownloadQueueEntry entry : queryResultList) {
            if (entry.getEntityId().equals(item.getEntityId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mDatabaseManager.close();

        // mDownloadService is non-null only after onServiceConnected has run. Removing the
        // listener before unbinding stops completion callbacks from reaching this activity after
        // it is destroyed.
        if (mDownloadService != null) {
            mDownloadService.removeOnDownloadCompletionListener(mDownloadCompletionListener);
            unbindService(mServiceConnection);
        }

        // Disposes only the subscriptions that are still active.
        for (Disposable disposable : disposables) {
            if (!disposable.isDisposed())
                disposable.dispose();
        }
    }

    /**
     * A MiniCourse shows its cover image and hides the teacher image. Every other kind shows a
     * fixed background drawable, and only a RegularCourse makes the teacher image visible and
     * loads it; a SpecialCourse leaves it as the layout sets it.
     */
    private void createHeaderView() {
        if (mCourse instanceof MiniCourse) {
            Glide.with(this).load(mCourse.getCoverImageUri(this)).into(mCourseImage);
            mTeacherImage.setVisibility(View.GONE);
        } else {
            Glide.with(this).load(getResources().getDrawable(R.drawable.bg_course_details_top)).into(mCourseImage);
            if (mCourse instanceof RegularCourse) {
                RegularCourse regularCourse = (RegularCourse)mCourse;
                mTeacherImage.setVisibility(View.VISIBLE);
                Glide.with(this).load(regularCourse.getTeacherImageUri(this)).into(mTeacherImage);
            }
        }
        // The default title is turned off because the course title is written into the custom
        // mToolbarTitle view instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mCourseTitle.setText(mCourse.getTitle());
        mToolbarTitle.setText(mCourse.getTitle());
        mTeacherName.setText(mCourse.getTeacher());

        // Uses the same countLectureQuantity(false) as the success dialog, so both show the same
        // total.
        mLectureQuantity.setText("총 "+mCourse.countLectureQuantity(false)+"강");
        // Special courses get a fixed label. Every other kind looks up the active payment for the
        // current user id and formats its end date with literal text around it; MM and dd are
        // zero-padded to two digits.
        if (mCourse instanceof SpecialCourse) {
            mCourseExpiry.setText("무료 특강");
        } else {
            CoursePaymentService paymentService = new CoursePaymentService(mDatabaseManager);
            CoursePayment payment = paymentService.getActiveFrom(mCourse, AppSettings.Companion.getSettings(this).getUserId());
            SimpleDateFormat sdf = new SimpleDateFormat(" / yyyy년 MM월 dd일 까지", Locale.getDefault());
            mCourseExpiry.setText(sdf.format(payment.getEndDate()));
        }
        mDownloadAllButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                handleDownloadAll();
            }
        });
    }

    /**
     * Checks connectivity first: offline shows a toast, and online hands the course to
     * CourseUtility together with the disposables, so its subscriptions are released in onDestroy.
     */
    private void handleDownloadAll() {
        ConnectionChecker connectionChecker = new ConnectionChecker(CourseDetailsActivity.this);
        if (connectionChecker.isConnected()) {
            CourseUtility.handleDownloadAllRequest(CourseDetailsActivity.this, mCourse, disposables);
        } else {
            Toast.makeText(CourseDetailsActivity.this, "오프라인 상태에서는 다운로드할 수 없습니다.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Collects the lectures of every container and validates them through LectureUtility. With no
     * errors, a dialog appears only when needSuccessButton is true. Otherwise the dialog is shown
     * and each lecture with an error is flagged and replaced in the adapter at its list position.
     */
    private void validateFiles(boolean needSuccessButton) {
        Log.e(TAG, "validateFiles() called!!!!");
        List<Lecture> lectureList = new ArrayList<>();
        for (LectureContainer lectureContainer : mCourse.getLectureContainers()) {
            lectureList.addAll(lectureContainer.getLectures());
        }
        // The third argument, false, is passed through to LectureUtility as it stands.
        VideoDownloadable.ValidateResult<Lecture> result = LectureUtility.validateFiles(mDatabaseManager, lectureList, false);
        final List<Lecture> errorList = result.getErrorList();
        if (errorList == null || errorList.isEmpty()) {
            if (needSuccessButton) {
                showValidationDialog(result);
            }
            return;
        }

        showValidationDialog(result);
        for (Lecture lecture : errorList) {
            lecture.setHasError(true);
            // The adapter index counts week titles too, across all containers.
            final int position = lecture.getLecturePosition();
            ((LectureListAdapter)mLectureList.getAdapter()).setItem(position, lecture);
            // Posting to a Handler on the main looper queues the row refresh on the UI thread.
            // position is a final local for each iteration, so each post refreshes its own row.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    mLectureList.getAdapter().notifyItemChanged(position);
                }
            });
        }

    }

    /**
     * Removes any fragment already added under the dialog tag and dismisses the tracked one before
     * adding a new dialog, so this method leaves at most one of its dialogs.
     * commitAllowingStateLoss lets the transaction commit even after the activity state has been
     * saved.
     */
    private void showValidationDialog(VideoDownloadable.ValidateResult<Lecture> result) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag("validate_download_dialog");

        if (fragment != null) {
            ft.remove(fragment);
        }

        if (mDialogFragment != null) {
            mDialogFragment.dismissAllowingStateLoss();
            mDialogFragment = null;
        }

        Intent intent = new Intent();
        final List<Lecture> errorList = result.getErrorList();
        StringBuilder messageBuilder = new StringBuilder();

        // On success the message gives the total lecture count and the downloaded count. On
        // failure it lists each failing lecture on its own line as its ordinal, a colon and its
        // title.
        if (errorList == null || errorList.isEmpty()) {
            intent.putExtra("title", "검사 결과");
            messageBuilder.append("성공적으로 유효성 검사를 마쳤습니다. 모든 다운로드가 정상입니다.\n");
            messageBuilder.append("\n- 전체 이용가능 비디오 수: ");
            messageBuilder.append(mCourse.countLectureQuantity(false));
            messageBuilder.append("\n- 다운로드한 비디오 수: ");
            messageBuilder.append(result.getDownloadedCount());
        } else {
            intent.putExtra("title", "오류 발견");
            messageBuilder.append("다운로드 받은 파일에 오류가 있을 수 있습니다. 다음 파일들을 확인 후 문제가 있을 경우 삭제하고 다시 다운로드 해주세요.\n");
            for (Lecture lecture : errorList) {
                messageBuilder.append("\n");
                messageBuilder.append("- ");
                messageBuilder.append(lecture.getLectureOrdinal());
                messageBuilder.append(": ");
                messageBuilder.append(lecture.getTitle());
            }
        }

        intent.putExtra("message", messageBuilder.toString());
        intent.putExtra("buttonName", "확인");
        // The positive, negative and cancel listeners all dismiss the dialog and clear
        // mDialogFragment, so the next showValidationDialog call finds no stale reference to
        // dismiss.
        mDialogFragment = new PushDialogFragment.Builder()
                .setIntent(intent)
                .setOnPositiveButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialogFragment.dismissAllowingStateLoss();
                        mDialogFragment = null;
                    }
                })
                .setOnNegativeButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialogFragment.dismissAllowingStateLoss();
                        mDialogFragment = null;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mDialogFragment.dismissAllowingStateLoss();
                        mDialogFragment = null;
                    }
                })
                .create();
        // The tag must match the one looked up at the start of this method, or the earlier dialog
        // fragment would not be found and removed.
        ft.add(mDialogFragment, "validate_download_dialog");
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // verticalOffset is 0 when the app bar is fully expanded and negative while it collapses,
        // so height plus offset is the visible height. For example, height 600 with offset -450
        // gives 150; with a trigger of 200 the scrim counts as visible.
        CollapsingToolbarLayout collapsingToolbarLayout = appBarLayout.findViewById(R.id.ctl_home);
        boolean isScrimVisible = false;
        int scrollRange = collapsingToolbarLayout.getHeight() + verticalOffset;
        if (scrollRange < collapsingToolbarLayout.getScrimVisibleHeightTrigger()) {
            isScrimVisible = true;
        }
        Log.e(TAG, "isScrimVisible="+isScrimVisible);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        LinearLayout expandedToolbarContent = findViewById(R.id.ll_expanded_toolbar_content);
        // Expanded: the toolbar and its title are GONE and the header content shows. Collapsed:
        // the toolbar shows and the header content becomes INVISIBLE, which keeps its space in the
        // layout.
        if (!isScrimVisible) {
            toolbar.setVisibility(View.GONE);
            toolbarTitle.setVisibility(View.GONE);
            expandedToolbarContent.setVisibility(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
            toolbarTitle.setVisibility(View.VISIBLE);
            expandedToolbarContent.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Acts only when every binary of the completed queue entry has a complete date and the entry's
     * type is Lecture. It then loads that lecture, ignores it if mCourse does not contain it, and
     * refreshes its row on the main thread.
     */
    private DownloadService.OnDownloadCompletionListener mDownloadCompletionListener = new DownloadService.OnDownloadCompletionListener() {
        @Override
        public void onDownloadCompletion(BinaryDownloadQueueEntry completedEntry) {
            Log.e(TAG, "완료 이벤트 감지!!! entry="+completedEntry.getDownloadQueueEntry().getEntityId());

            boolean isComplete = true;
            for (BinaryDownloadQueueEntry each : completedEntry.getDownloadQueueEntry().getBinaries()) {
                // For example, an entry with three binaries of which one is still unfinished
                // returns here, and a later completion event handles it.
                if (each.getCompleteDate() == null) {
                    isComplete = false;
                    break;
                }
            }

            if (!isComplete) {
                return;
            }


            if (!completedEntry.getDownloadQueueEntry().getEntityType().equals(Lecture.class.getSimpleName())) {
                return;
            }

            // If onDestroy has already closed the database, a new manager is opened with the
            // service as its context so that the lookup below can still run.
            if (mDatabaseManager.isClosed()) {
                mDatabaseManager = new DatabaseManagerIngang(mDownloadService);
            }

            LectureService lectureService = new LectureService(mDatabaseManager);
            final Lecture thatLecture = lectureService.get(completedEntry.getDownloadQueueEntry().getEntityId());

            // Lectures that mCourse cannot find by id are logged and ignored.
            if (mCourse.getLecture(thatLecture.getId()) == null) {
                Log.e(TAG, "여기를 확인!!, 완료는 되었지만 관계 없는 이벤트 수신!");
                return;
            }
            // Gives the freshly loaded lecture the same transient course link the list items got
            // in onCreate; its last position is not set here.
            thatLecture.setTransientCourse(mCourse);
            final int position = thatLecture.getLecturePosition();
            ((LectureListAdapter)mLectureList.getAdapter()).setItem(position, thatLecture);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    mLectureList.getAdapter().notifyItemChanged(position);
                }
            });
        }
    };

    private DownloadServiceIngang mDownloadService;
    /**
     * onServiceConnected casts the binder to LocalBinder, which works for a service in the same
     * process, then stores the service and registers the completion listener.
     * onServiceDisconnected only logs, leaving mDownloadService set.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder)service;
            mDownloadService = (DownloadServiceIngang)binder.getService();
            mDownloadService.addOnDownloadCompletionListener(mDownloadCompletionListener);

            Log.e(TAG, "다운로드 서비스 연결 완료!!!");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "다운로드 서비스 연결 해제 완료!!!");
        }
    };
}
