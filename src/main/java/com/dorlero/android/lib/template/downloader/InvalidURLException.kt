package com.dorlero.android.lib.template.downloader

/**
 * The url is the address that could not be downloaded.
 */
class InvalidURLException(message: String, val url: String) : Exception(message)
