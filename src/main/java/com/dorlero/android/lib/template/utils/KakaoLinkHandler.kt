package com.dorlero.android.lib.template.utils

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.dorlero.android.lib.template.activity.GenericWebViewActivity
import com.dorlero.libdoyacutils.DYLog
import java.net.URISyntaxException

/**
 * KakaoTalk share links (kakaolink://, kakaotalk:// and intent: links for the KakaoTalk app)
 * open the app, or its Play Store page when it is not installed.
 */
object KakaoLinkHandler {
    private const val TAG = "KakaoLinkHandler"
    private const val KAKAO_TALK_PACKAGE = "com.kakao.talk"

    /**
     * @return true when the url was a Kakao link and has been handed on.
     */
    fun handleKakaoLink(url: String, activity: GenericWebViewActivity): Boolean {
        val isKakaoScheme = url.startsWith("kakaolink:") || url.startsWith("kakaotalk:")
        val isKakaoIntent = url.startsWith("intent:") && url.contains("package=$KAKAO_TALK_PACKAGE")
        if (!isKakaoScheme && !isKakaoIntent) return false

        DYLog.e(TAG, "handleKakaoLink: $url")
        val intent = try {
            if (isKakaoIntent) Intent.parseUri(url, Intent.URI_INTENT_SCHEME) else Intent(Intent.ACTION_VIEW, Uri.parse(url))
        } catch (e: URISyntaxException) {
            DYLog.e(TAG, e)
            return false
        }

        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$KAKAO_TALK_PACKAGE")))
            } catch (e: ActivityNotFoundException) {
                DYLog.e(TAG, e)
            }
        }
        return true
    }
}
