/*
 * Unchecked exception whose four constructors only forward to the matching RuntimeException
 * constructors.
 */
package com.dorlero.android.lib.template.downloader

class NoDownloadAuthException : RuntimeException {
    constructor() : super() {}
    constructor(message: String?) : super(message) {}
    constructor(message: String?, cause: Throwable?) : super(message, cause) {}
    constructor(cause: Throwable?) : super(cause) {}
}
