package com.dorlero.android.lib.template.downloader

// Exception 을 상속받은 Custom Exception은 Runtime에 일어나는 Exception이 아니기 때문에 Error처리를 해주어야 함.
open class DownloadFailException(target: Downloadable, message: String) : Exception(message) {
}
