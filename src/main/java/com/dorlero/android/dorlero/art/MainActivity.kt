/*
 * Subclasses MainActivityIngang and returns WebViewActivity from its getNextActivity() hook, the
 * only behaviour added here.
 */
package com.dorlero.android.dorlero.art

import com.dorlero.android.lib.template.ingang.activity.MainActivityIngang

class MainActivity : MainActivityIngang() {
    override fun getNextActivity(): Class<*> = WebViewActivity::class.java
}
