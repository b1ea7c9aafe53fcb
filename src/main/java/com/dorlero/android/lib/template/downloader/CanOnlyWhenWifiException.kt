/*
 * A DownloadFailException subclass that supplies a fixed default message when none is given.
 */
package com.dorlero.android.lib.template.downloader

class CanOnlyWhenWifiException(target: Downloadable, message: String = "와이파이가 아닌 경우 다운로드가 허용되어 있지 않습니다. 와이파이를 사용하거나 다운로드 설정을 변경해주세요.") : DownloadFailException(target, message)
