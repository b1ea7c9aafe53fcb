/*
 * A bottom sheet that fetches the download size of each video quality from a server as JSON, shows
 * one row per VideoQuality with that size plus a reserve margin, and hands the chosen quality to a
 * subclass to start the download. Construction runs init, which sets the layout and reads the free
 * space once. show() then starts the request, and on success it swaps the progress indicator for
 * the content and fills every row. Row clicks compare the size against free space minus the
 * reserve and may ask the user before continuing. Every subscription is added to the caller's
 * disposables set.
 */
package com.dorlero.android.lib.template.ingang.dialog

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.dorlero.android.lib.doyacmediaplayer.VideoQuality
import com.dorlero.android.lib.template.disposeBag
import com.dorlero.android.lib.template.ingang.R
import com.dorlero.libdoyacutils.DorleroLogger
import com.dorlero.libdoyacutils.UtilityFunctions
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jakewharton.rxbinding3.view.clicks

import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.disposables.Disposable

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

/**
 * spaceSize is a reserve in bytes that is added to each quality's size; the default is 100 × 1024
 * × 1024 = 104,857,600.
 */
abstract class DownloadVideoQualitySelectDialog @JvmOverloads constructor(
        context: Context,
        private val disposables: MutableSet<Disposable>,
        private val lengthInfoUrl: String,
        private val spaceSize: Long = 1024 * 1024 * 100 // 기본 100MB
) : BottomSheetDialog(context) {
    /**
     * Free bytes are read once in init and are not refreshed by later show() calls, so both the
     * size check and the alert use this snapshot.
     */
    private var mFreeSpace: Long = 0

    init {
        // Runs during construction, so the layout is in place before show() or any findViewById
        // call.
        init()
    }

    protected fun init() {
        setContentView(R.layout.bottom_sheet_dialog_download)
        window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        val freeSpaceView = findViewById<TextView>(R.id.free_space)
        mFreeSpace = UtilityFunctions.computeFreeSpace()
        freeSpaceView?.text = "디바이스 여유공간: ${UtilityFunctions.stringifyFileSize(mFreeSpace)}"
    }

    override fun show() {
        super.show()
        // The Single emits on the HTTP callback thread, so view updates are posted to the main
        // looper. On error it only logs, and the progress indicator stays visible.
        getTotalDownloadSizeFromServer().subscribe({ lengthInfo ->
            Handler(Looper.getMainLooper()).post {
                findViewById<View>(R.id.progress_indicator)?.visibility = View.GONE
                findViewById<View>(R.id.content)?.visibility = View.VISIBLE
                // Every enum constant gets its own pass; constants with no entry in the JSON get
                // their row hidden.
                VideoQuality.values().forEach { quality ->
                    prepareVideoQualityItem(quality, lengthInfo)
                }
            }
        }, {
            DorleroLogger.e(TAG, it.message, it)
        }).disposeBag(disposables)
    }

    protected fun getTotalDownloadSizeFromServer(): Single<JsonObject> {
        // Nothing is sent until the Single is subscribed, and each subscription builds a new
        // client whose BODY-level logging records full request and response bodies.
        return Single.create { emitter: SingleEmitter<JsonObject> ->

            val httpLoggingInterceptor = HttpLoggingInterceptor()
            httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
            val client = OkHttpClient.Builder()
                    .addInterceptor(httpLoggingInterceptor)
                    .build()

            val request = Request.Builder()
                    .url(lengthInfoUrl)
                    .build()


            // Disposing cancels the call; errors after that are dropped, not sent to the global handler.
            val call = client.newCall(request)
            emitter.setCancellable { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    emitter.tryOnError(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    // The body is read fully as a string. A body that is not a JSON object makes
                    // asJsonObject throw, and the catch turns that into an error.
                    val body = response.body?.string()
                    try {
                        emitter.onSuccess(JsonParser().parse(body).asJsonObject)
                    } catch (e: Exception) {
                        emitter.tryOnError(e)
                    }
                }
            })
        }
    }

    protected fun prepareVideoQualityItem(videoQuality: VideoQuality, lengthInfo: JsonObject) {
        // Views are found by name with the ordinal as a suffix, so ordinal 2 gives
        // "video_quality_wrapper_2". The layout needs these ids for every ordinal.
        val qualityWrapperViewId = UtilityFunctions.getResId("video_quality_wrapper_${videoQuality.ordinal}", R.id::class.java)
        val qualityItemParent = findViewById<LinearLayout>(qualityWrapperViewId)

        // JSON keys are an underscore plus the ordinal, so a response like {"_0": 52428800}
        // supplies the size for the first constant.
        val key = "_${videoQuality.ordinal}"
        val lengthElement = lengthInfo.get(key)
        // With no key the whole row is hidden. The wrapper must exist, because `!!` throws if the
        // lookup returns null.
        if (lengthElement == null) {
            qualityItemParent!!.visibility = View.GONE
            return
        }

        // video quality
        val videoQualityViewId = UtilityFunctions.getResId("video_quality_text_${videoQuality.ordinal}", R.id::class.java)
        findViewById<TextView>(videoQualityViewId)?.text = videoQuality.fullName


        // download file length
        val totalLength = lengthElement.asLong
        val lengthSumViewId = UtilityFunctions.getResId("length_sum_text_${videoQuality.ordinal}", R.id::class.java)
        // The shown size includes the reserve: a 50 MiB file shows as 150 MiB with the default
        // spaceSize.
        findViewById<TextView>(lengthSumViewId)?.text = UtilityFunctions.stringifyFileSize(spaceSize + totalLength)


        val itemViewId = UtilityFunctions.getResId("video_quality_item_${videoQuality.ordinal}", R.id::class.java)
        findViewById<LinearLayout>(itemViewId)?.run {
            bindOnClickListener(this, totalLength, videoQuality)
        }
    }

    protected fun bindOnClickListener(itemView: View, totalLength: Long, videoQuality: VideoQuality) {
        // throttleFirst ignores clicks for 500 ms after an accepted click, so a quick double tap
        // starts at most one download.
        itemView
                .clicks()
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe {
                    // With 300 MiB free and the default reserve, the limit is 200 MiB. A 250 MiB
                    // file raises the alert, while a 150 MiB file starts right away.
                    if (totalLength > (mFreeSpace - spaceSize)) {
                        AlertDialog.Builder(context).apply {
                            setMessage(
                                    """
                                    다운로드에 필요한 여유 공간이 부족합니다. 여유 공간을 확보한 후 다시 시도해주세요.
                                    
                                    필요공간: ${UtilityFunctions.stringifyFileSize(totalLength + spaceSize)}
                                    여유공간: ${UtilityFunctions.stringifyFileSize(mFreeSpace)}
                                """.trimIndent()
                            )
                            setNegativeButton(this@DownloadVideoQualitySelectDialog.context.getString(R.string.cancel)) { dialog, _ ->
                                dialog.dismiss()
                            }
                            // Proceeding ignores the space shortfall and calls the same subclass
                            // hook as the normal path.
                            setPositiveButton("무시하고 진행") { _, _ ->
                                startDownloadActivity(this@DownloadVideoQualitySelectDialog.context, videoQuality)
                            }
                            setNegativeButton(this@DownloadVideoQualitySelectDialog.context.getString(R.string.cancel)) { dialog, _ ->
                                dialog.dismiss()
                            }
                        }.show()
                    } else {
                        startDownloadActivity(context, videoQuality)
                    }
                }
                .disposeBag(disposables)
    }

    /**
     * Called either straight from a row click or from the alert's proceed button; subclasses
     * decide how the download starts.
     */
    protected abstract fun startDownloadActivity(context: Context, quality: VideoQuality)


    companion object {
        private const val TAG = "DownloadVideoQualitySelectDialog"
    }

}
