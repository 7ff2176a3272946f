/*
 * Launches MainActivity from the package's launch intent, as the launcher does, and prints what
 * came up: the activity class, the page loaded into the WebView, whether the "Android" bridge is
 * registered, and the notification channel. It asserts nothing. The !! calls fail the run only if
 * there is no launch intent or it has no component.
 */
package com.sollarex.webview

import android.app.NotificationManager
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start: opens the manifest's launcher activity as Android does and prints what came up. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val webView = webViewOf(activity)
        println("Activity: ${launch.component!!.className}")
        println("Page: ${shadowOf(webView).lastLoadedUrl}")
        println("Bridge Android registered: ${shadowOf(webView).getJavascriptInterface("Android") != null}")
        // ?.id prints null when the channel is missing instead of failing the run.
        println("Channel: ${activity.getSystemService(NotificationManager::class.java).getNotificationChannel(MainActivity.CHANNEL_ID)?.id}")
    }
}
