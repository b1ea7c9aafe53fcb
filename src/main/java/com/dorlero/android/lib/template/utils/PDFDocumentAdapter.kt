package com.dorlero.android.lib.template.utils

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.util.Log
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.URL

/**
 * The PDFDocumentAdapter class just reads in a PDF byte array
 * from a URL and writes it out.
 *
 */
class PDFDocumentAdapter
// This is our source document, as a URL
    (private val src: URL) : PrintDocumentAdapter() {
    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes?,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback?,
        extras: Bundle?
    ) {
        // If the print process was canceled, report it and stop
        if (cancellationSignal != null) {
            if (cancellationSignal.isCanceled) {
                callback?.onLayoutCancelled()
                return
            }
        }

        // The page count is unknown because the PDF is only fetched in onWrite, not during layout.
        val pdi = PrintDocumentInfo.Builder(" file name").setContentType(
            PrintDocumentInfo.CONTENT_TYPE_DOCUMENT
        ).setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN).build()
        // Tells the framework the content changed only when the print attributes differ.
        callback?.onLayoutFinished(pdi, oldAttributes != newAttributes)
    }

    // Our onWrite simply reads the entire document from the URL,
    // then writes it out here.
    override fun onWrite(
        pages: Array<PageRange>?,
        destination: ParcelFileDescriptor?,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback?
    ) {
        // openStream does network I/O. onWrite is called on the main thread, where that I/O is not
        // allowed, so the copy runs on its own thread.
        Thread {
            var input: InputStream? = null
            var output: OutputStream? = null

            try {
                input = src.openStream()
                // A null destination makes this throw, and the catch below reports it as a write
                // failure.
                output = FileOutputStream(destination?.fileDescriptor)

                input.copyTo(output)

                // Cancellation is checked only after the whole document has been copied.
                if (cancellationSignal?.isCanceled == true) {
                    callback?.onWriteCancelled()
                } else {
                    // Always reports all pages, whatever ranges were requested, because the whole
                    // file is written.
                    callback?.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                }
            } catch (e: Exception) {
                // Catch and log exceptions so they're not silently eaten.
                // Report the error to the print framework.
                callback?.onWriteFailed(e.message)
                Log.e(
                    "PDFDocumentAdapter",
                    "Could not write: " + e.localizedMessage, e
                )
            } finally {
                // Whatever happened, close the streams.
                input?.close()
                output?.close()
            }
        }.start()
    }
}
