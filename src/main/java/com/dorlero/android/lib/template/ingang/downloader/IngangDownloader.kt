/*
 * Adds nothing to Downloader; it narrows the constructor so that every downloader here is built
 * with a DownloadServiceIngang.
 */
package com.dorlero.android.lib.template.ingang.downloader

import com.dorlero.android.lib.template.downloader.DownloadRequest
import com.dorlero.android.lib.template.downloader.Downloader
import io.reactivex.disposables.Disposable

abstract class IngangDownloader(downloadService: DownloadServiceIngang,
                                         request: DownloadRequest,
                                         disposables: Set<Disposable>
): Downloader(downloadService, request, disposables) {}
