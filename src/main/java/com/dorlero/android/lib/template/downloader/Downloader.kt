/*
 * Base for download jobs bound to a DownloadService and a DownloadRequest. Construction builds an
 * OkHttp client that logs request and response headers and loads AppSettings from the service.
 * Subclasses therefore find both ready when they implement the blocking or Rx download.
 * makeSubDirectory is a shared helper that makes sure a folder exists.
 */
package com.dorlero.android.lib.template.downloader

import android.app.Activity
import android.util.Log
import com.dorlero.android.lib.template.settings.AppSettings
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

abstract class Downloader(
    var downloadService: DownloadService,
    var request: DownloadRequest,
    protected var disposables: Set<Disposable>
) {

    var activity: Activity? = null
    protected var mClient: OkHttpClient
    protected var mSettings: AppSettings
    abstract fun downloadNonRx()
    abstract fun downloadRx(): Single<Downloadable>

    companion object {
        private const val TAG = "Downloader"
        @JvmStatic
        fun makeSubDirectory(parentDir: File?, subDirName: String?): File? {
            val subDir = File(parentDir, subDirName)
            if (subDir.exists() && !subDir.isDirectory) {
                if (!subDir.delete()) {
                    Log.e(TAG, "폴더 삭제 실패!!!")
                    return null
                }
            }
            if (!subDir.exists()) {
                if (!subDir.mkdirs()) {
                    Log.e(TAG, "폴더 생성 실패!!!")
                    return null
                }
            }
            return subDir
        }
    }

    init {
        mClient = OkHttpClient.Builder()
            .addInterceptor(
                HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.HEADERS }
            )
            .build()
        mSettings = AppSettings.getSettings(downloadService)
    }
}
