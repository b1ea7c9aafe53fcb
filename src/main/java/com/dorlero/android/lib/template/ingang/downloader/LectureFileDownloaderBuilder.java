/*
 * Chooses the downloader for one queue entry and decides whether an encrypted video may be
 * downloaded at all. For an entry that needs encryption it requires a logged-in user and loads the
 * Lecture behind the entry. It then works out an expiry date and packs it with the lecture,
 * payment and user into DorleroVideoMetadata. Refusals log, toast and return null, except a
 * missing lecture, which throws. Other entries get a plain downloader, with credentials only for
 * .vtt files.
 */
package com.dorlero.android.lib.template.ingang.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dorlero.android.lib.doyacmediaplayer.DorleroVideoMetadata;
import com.dorlero.android.lib.template.domain.entity.BinaryDownloadQueueEntry;
import com.dorlero.android.lib.template.domain.entity.DownloadQueueEntry;
import com.dorlero.android.lib.template.downloader.BinaryDownloadQueueEntryDownloader;
import com.dorlero.android.lib.template.ingang.domain.DatabaseManagerIngang;
import com.dorlero.android.lib.template.ingang.domain.entity.CoursePayment;
import com.dorlero.android.lib.template.ingang.domain.entity.Lecture;
import com.dorlero.android.lib.template.ingang.domain.entity.SpecialCourse;
import com.dorlero.android.lib.template.ingang.domain.service.CoursePaymentService;
import com.dorlero.android.lib.template.settings.AppSettings;
import com.dorlero.libdoyacutils.DYLegacyLog;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class LectureFileDownloaderBuilder {
    private static final String TAG = "LFileDownloaderBuilder";

    private Context mContext;
    private DatabaseManagerIngang mDatabaseManager;


    public LectureFileDownloaderBuilder(Context context, DatabaseManagerIngang databaseManager) {
        mContext = context;
        mDatabaseManager = databaseManager;
    }

    /**
     * Returns the payment's end date only when the payment belongs to the user who is logged in
     * now. It returns null for no payment or for another user's payment, and build() turns that
     * null into a refusal.
     */
    private Date getVideoExpiryDate(CoursePayment payment) {
        if (payment == null) return null;

        AppSettings appSettings = AppSettings.Companion.getSettings(mContext);


        if(!payment.getUserId().equals(appSettings.getUserId())){
            return null;
        }

        return payment.getEndDate();
    }


    /**
     * Maps the queue entry back to its Lecture row. Only entries whose entity type equals the
     * simple class name of Lecture are looked up, by entity id, in the lecture DAO; any other
     * entry yields null.
     */
    private Lecture getLectureFrom(BinaryDownloadQueueEntry entry) {
        DownloadQueueEntry dqe = entry.getDownloadQueueEntry();

        if (dqe == null) {
            return null;
        }

        if (!dqe.getEntityType().equals(Lecture.class.getSimpleName())) {
            return null;
        }
        return mDatabaseManager.getIngangDaoSession().getLectureDao().load(dqe.getEntityId());
    }

    public BinaryDownloadQueueEntryDownloader build(BinaryDownloadQueueEntry entry) {
        BinaryDownloadQueueEntryDownloader builderResult = null;

        if (entry.isCryptorRequired()) {
            AppSettings appSettings = AppSettings.Companion.getSettings(mContext);
            if (appSettings.getUserId() == null || appSettings.getUserId().isEmpty()) {
                DYLegacyLog.e(TAG, "다운로드는 로그인이 필요한 서비스입니다.");
                showToast("다운로드는 로그인이 필요한 서비스입니다.");
                return null;
            }

            Lecture lecture = getLectureFrom(entry);

            if (lecture == null) {
                DYLegacyLog.e(TAG, "오류발생으로 인해 다운로드 할 수 없습니다.");
                DYLegacyLog.e(TAG, "entry.getSourceUrl()=" + (entry == null ? "NULL" : entry.getSourceUrl()));
                showToast("오류발생으로 인해 다운로드 할 수 없습니다.");
                throw new IllegalStateException("오류발생으로 인해 다운로드 할 수 없습니다.");
            }

            // Special courses skip the payment lookup. For other courses, the active payment of
            // this lecture for the current user is fetched, and it may still be null.
            final CoursePayment payment = !lecture.getCourseType().equals(SpecialCourse.class) ?
                    new CoursePaymentService(mDatabaseManager).getActiveFrom(
                            lecture,
                            AppSettings.Companion.getSettings(mContext).getUserId()
                    ) : null;


            Date expiryDate;

            // Users with a flag of 9 or more, and special courses, get a fixed far-future expiry
            // and need no payment. Everyone else must have a payment, and its end date becomes the
            // expiry.
            if (appSettings.getUserFlag() >= 9 || lecture.getCourseType().equals(SpecialCourse.class)) {
                expiryDate = new GregorianCalendar(2100, Calendar.DECEMBER, 31).getTime();
            }
            else{
                if (payment == null) {
                    DYLegacyLog.e(TAG, "결제 내역을 찾을 수 없습니다.");
                    showToast("결제 내역을 찾을 수 없습니다.");
                    return null;
                }
                expiryDate = getVideoExpiryDate(payment);
            }

            // A null payment, which can occur on the fixed-expiry path, is sent as pay id 0.
            DorleroVideoMetadata metadata = new DorleroVideoMetadata(
                    lecture.getNo(),
                    lecture.getTypedPk(),
                    payment == null ? 0L : payment.getNo(),
                    appSettings.getUserId(),
                    expiryDate);

            if (expiryDate == null) {
                DYLegacyLog.e(TAG, "이용 만료일을 확인할 수 없습니다. A");
                showToast("이용 만료일을 확인할 수 없습니다. A");
                return null;
            }

            // The returned downloader carries the metadata; the choice between VideoDownloader and
            // FileDownloader is made in its from().
            builderResult = BinaryDownloadQueueEntryDownloaderIngang
                    .with(mContext, metadata)
                    .credential("YOUR_CREDENTIAL_USER", "YOUR_CREDENTIAL_PASSWORD");
        } else {
            builderResult = BinaryDownloadQueueEntryDownloader.with(mContext);

            // Among non-encrypted files, only WebVTT (.vtt) URLs are fetched with credentials.
            if(entry.getSourceUrl().contains(".vtt")){
                builderResult.credential("YOUR_CREDENTIAL_USER", "YOUR_CREDENTIAL_PASSWORD");
            }
        }
        return builderResult;
    }

    /**
     * Posts the toast to the main looper because build() can run on a thread without a looper,
     * where Toast.makeText would fail.
     */
    private void showToast(String message) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() ->
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show());
    }
}
