/*
 * Drives the non-alarm methods of the "Android" bridge and checks what each one does through
 * Robolectric shadows. The checks cover started intents, permission requests, window bar colours,
 * the ad SDK start, and the ad containers added to the main layout. start() builds the activity,
 * takes the bridge from its WebView, and empties the queue of started activities. After that,
 * nextStarted() sees only what the bridge starts.
 */
package com.sollarex.webview

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.startapp.sdk.ads.banner.Mrec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private lateinit var activity: MainActivity
    private lateinit var bridge: MainActivity.AlarmBridge

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        bridge = shadowOf(webViewOf(activity)).getJavascriptInterface("Android") as MainActivity.AlarmBridge
        shadowOf(activity).clearNextStartedActivities()
    }

    /**
     * Takes out the oldest recorded activity start, or returns null when there is none.
     */
    private fun nextStarted(): Intent? = shadowOf(activity).nextStartedActivity

    @Test
    fun pageLoadStartsTheAdSdksWithThePagesAdId() {
        val webView = webViewOf(activity)
        shadowOf(webView).webViewClient.onPageFinished(webView, "file:///android_asset/www/index.html")
        // When the page finishes loading, it is asked for window.APP_AD_ID, with the quoted
        // literal as the fallback when the page does not set it.
        assertEquals("window.APP_AD_ID||'206860010'", shadowOf(webView).lastEvaluatedJavascript)
        // The callback gets the value as a JSON string with quotes, but the init log must show the
        // id without them and with returnAds=false.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"123456\"")
        assertEquals("init 123456 returnAds=false", ShadowLog.getLogsForTag("StartAppSDK").first().msg)
        // A non-null status shows that MobileAds was initialised as well.
        assertNotNull(MobileAds.getInitializationStatus())
    }

    @Test
    fun settingsOpenTheirScreensForThisApp() {
        val app = Uri.parse("package:com.sollarex.webview")
        // While exact alarms are already allowed, the request must open no screen at all.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        bridge.requestExactAlarmPermission()
        assertNull(nextStarted())
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        bridge.requestExactAlarmPermission()
        // Once refused, the settings screen opens for this app's package: URI.
        nextStarted()!!.let { assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, it.action); assertEquals(app, it.data) }
        bridge.requestFullScreenIntentPermission()
        nextStarted()!!.let { assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, it.action); assertEquals(app, it.data) }
        bridge.requestBatteryOptimization()
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextStarted()!!.action)
    }

    /**
     * The answer changes as soon as the grant is made, with no permission result callback in
     * between.
     */
    @Test
    fun notificationPermissionIsAskedForAndReported() {
        assertFalse(bridge.hasNotificationPermission())
        bridge.requestNotificationPermission()
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        shadowOf(activity.application).grantPermissions(POST_NOTIFICATIONS)
        assertTrue(bridge.hasNotificationPermission())
    }

    @Test
    fun barColoursChangeAndIgnoreColoursThatDoNotParse() {
        bridge.setStatusBarColor("#123456")
        bridge.setNavBarColor("#654321")
        // A colour that fails to parse is ignored and the last valid one stays. "#12" is too short
        // to parse as a colour.
        bridge.setStatusBarColor("not a colour")
        bridge.setNavBarColor("#12")
        assertEquals(Color.parseColor("#123456"), activity.window.statusBarColor)
        assertEquals(Color.parseColor("#654321"), activity.window.navigationBarColor)
    }

    @Test
    fun shareStartsAChooserWithTheTextAndExitFinishes() {
        bridge.shareApp("Pray on time")
        val chooser = nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Pray on time", send.getStringExtra(Intent.EXTRA_TEXT))
        bridge.exitApp()
        assertTrue(activity.isFinishing)
    }

    /** The ad in the layout's container number [index], checked to lie at x, y, w, h. */
    private fun adAt(index: Int, x: Int, y: Int, w: Int, h: Int): View {
        val container = mainLayoutOf(activity).getChildAt(index) as ViewGroup
        val params = container.layoutParams as ViewGroup.MarginLayoutParams
        assertEquals(listOf(x, y, w, h), listOf(params.leftMargin, params.topMargin, params.width, params.height))
        return container.getChildAt(0)
    }

    @Test
    fun startAppAdsShowOnceAtTheirSpotAndHide() {
        bridge.showBannerAd(0, 10, 320, 50)
        // Showing the same banner a second time must add nothing. That leaves three children: the
        // WebView, the banner and the MREC.
        bridge.showBannerAd(0, 10, 320, 50)
        bridge.showMrecAd(5, 70, 300, 250)
        assertEquals(3, mainLayoutOf(activity).childCount)
        // The StartApp banner spot holds an Mrec view too.
        assertTrue(adAt(1, 0, 10, 320, 50) is Mrec)
        assertTrue(adAt(2, 5, 70, 300, 250) is Mrec)
        bridge.hideBannerAd()
        bridge.hideMrecAd()
        // Hiding both ads removes their containers and leaves only the WebView.
        assertEquals(1, mainLayoutOf(activity).childCount)
    }

    @Test
    fun adMobAdsShowOnceAtTheirSpotAndHide() {
        bridge.showAdMobBanner("banner-unit", 0, 10, 320, 50)
        bridge.showAdMobBanner("banner-unit", 0, 10, 320, 50)
        bridge.showAdMobMrec("mrec-unit", 5, 70, 300, 250)
        assertEquals(3, mainLayoutOf(activity).childCount)
        val banner = adAt(1, 0, 10, 320, 50) as AdView
        // The unit id passes through unchanged, and the banner spot uses AdSize.BANNER while the
        // MREC spot uses MEDIUM_RECTANGLE.
        assertEquals(listOf("banner-unit", AdSize.BANNER), listOf(banner.adUnitId, banner.adSize))
        val mrec = adAt(2, 5, 70, 300, 250) as AdView
        assertEquals(listOf("mrec-unit", AdSize.MEDIUM_RECTANGLE), listOf(mrec.adUnitId, mrec.adSize))
        // The same hide methods remove the AdMob containers.
        bridge.hideBannerAd()
        bridge.hideMrecAd()
        assertEquals(1, mainLayoutOf(activity).childCount)
    }
}
