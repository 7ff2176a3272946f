/*
 * Launches MainActivity the way the launcher does and checks how it starts. The checks cover the
 * "prayer_alarms" channel, the bundled page, the bridge, which permissions are asked for first,
 * and how back is handled. Which permission is requested depends on what has already been granted
 * before launch.
 */
package com.sollarex.webview

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch(): MainActivity = Robolectric.buildActivity(
        MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)
    ).setup().get()

    @Test
    fun startOpensThePageWithTheBridgeAsksPermissionsAndBackCloses() {
        val activity = launch()
        val webView = shadowOf(webViewOf(activity))
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("prayer_alarms"))
        assertEquals("file:///android_asset/www/index.html", webView.lastLoadedUrl)
        val page = app.assets.open("www/index.html").bufferedReader().readText()
        // The page must define the function that the native alarm script calls.
        assertTrue(page.contains("function showAlarmFromNative(name, time)"))
        assertTrue(webView.getJavascriptInterface("Android") is MainActivity.AlarmBridge)
        assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)

        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun notificationsAreAskedForAndBackGoesBackInThePageHistory() {
        // With fine location already granted, the start asks for notification permission instead.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val activity = launch()
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)

        val webView = shadowOf(webViewOf(activity))
        // While the page has history, back must go back once in the WebView and leave the activity
        // open.
        webView.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)
    }
}
