package com.dorlero.android.dorlero.art

import com.dorlero.android.lib.template.push.DorleroFirebaseMessagingService

/**
 * Push messages of the app: a tap on the notification, and the wake-up while the screen is off,
 * open the web portal.
 */
class ArtFirebaseMessagingService : DorleroFirebaseMessagingService() {
    override fun _mainActivityClass(): Class<*> = MainActivity::class.java

    override fun _notificationIntentActivityClass(): Class<*> = WebViewActivity::class.java

    override fun _wakeUpActivityClass(): Class<*> = WebViewActivity::class.java
}
