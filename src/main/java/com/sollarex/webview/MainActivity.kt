/*
 * Hosts a web app from the app's assets in a full-screen WebView and gives its JavaScript native
 * functions, under the name Android, for alarms, notifications, settings screens and ads. Page
 * script calls AlarmBridge, which schedules AlarmReceiver broadcasts through AlarmManager, posts a
 * confirmation notification and saves each alarm as JSON in the alarm_prefs store. The companion
 * rescheduleAlarms can then rebuild every alarm from that store alone. The hash of the alarm name
 * serves as the PendingIntent request code, the preference key suffix and the notification id, so
 * set, clear and reschedule must all derive it the same way. Ad views are laid over the WebView in
 * one shared RelativeLayout, at positions the page supplies.
 */
package com.sollarex.webview

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.startapp.sdk.ads.banner.BannerListener
import com.startapp.sdk.ads.banner.Mrec
import com.startapp.sdk.adsbase.StartAppSDK

import java.util.Calendar

import org.json.JSONObject

/**
 * The single activity, which owns the WebView and the root layout that the bridge adds ad
 * containers to.
 */
class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before anything reads it; onNewIntent and the back callback assume
     * onCreate has already run.
     */
    private lateinit var webView: WebView
    /**
     * Root view: the WebView fills it and ad containers are added on top, so views added later
     * draw above the page.
     */
    private lateinit var mainLayout: RelativeLayout

    /**
     * CHANNEL_ID must match the channel that createNotificationChannel registers, because
     * notifications built for it are posted under that id.
     */
    companion object {
        const val REQUEST_POST_NOTIFICATIONS = 100
        const val CHANNEL_ID = "prayer_alarms"
        const val CHANNEL_NAME = "Prayer Alarms"

        /**
         * Re-registers every alarm saved by AlarmBridge.saveAlarmPref, using only a Context, so it
         * works without the activity or the WebView. Each entry is rebuilt into the same Intent
         * extras and the same name.hashCode() request code that setAlarm uses. Registering again
         * therefore replaces any pending alarm for that name instead of adding a second one.
         */
        fun rescheduleAlarms(context: Context) {
            val prefs = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // Only keys with the alarm_ prefix are read, so other values in the same preference
            // file are ignored.
            for (key in prefs.all.keys) {
                if (key.startsWith("alarm_")) {
                    // An entry that is not a string or is malformed is skipped: a null value takes
                    // the continue here, and bad JSON or a missing name, time, type or idx field
                    // throws into the empty catch below. In both cases the loop moves on to the
                    // next alarm.
                    val json = prefs.getString(key, null) ?: continue
                    try {
                        val obj = JSONObject(json)
                        val name = obj.getString("name")
                        val time = obj.getString("time")
                        val type = obj.getString("type")
                        val idx = obj.getInt("idx")
                        val audioUrl = obj.optString("audioUrl", "")

                        // Only the hour and minute are used. "05:10" gives 5 and 10, "05:10:30"
                        // ignores the seconds, and "5" or "ab:10" skips the entry.
                        val timeParts = time.split(":")
                        if (timeParts.size < 2) continue
                        val hr = timeParts[0].toIntOrNull() ?: continue
                        val min = timeParts[1].toIntOrNull() ?: continue

                        val intent = Intent(context, AlarmReceiver::class.java).apply {
                            putExtra("alarm_name", name)
                            putExtra("alarm_time", time)
                            putExtra("alarm_type", type)
                            putExtra("alarm_idx", idx)
                            putExtra("alarm_audio_url", audioUrl)
                        }
                        // FLAG_UPDATE_CURRENT replaces the extras of a PendingIntent that already
                        // has this request code, and FLAG_IMMUTABLE is needed on Android 12 and
                        // later.
                        val pendingIntent = PendingIntent.getBroadcast(
                            context,
                            name.hashCode(),
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )

                        // Aims at the next time the clock reads hr:min. At 14:30, a time of
                        // "05:10" is already past today, so one day is added and the alarm fires
                        // tomorrow at 05:10. A time of "18:00" stays today.
                        val calendar = Calendar.getInstance().apply {
                            set(Calendar.HOUR_OF_DAY, hr)
                            set(Calendar.MINUTE, min)
                            set(Calendar.SECOND, 0)
                            if (before(Calendar.getInstance())) {
                                add(Calendar.DAY_OF_MONTH, 1)
                            }
                        }
                        // An exact alarm needs the exact alarm permission from Android 12 on; without it
                        // the alarm is set inexact, as setAlarm does.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
                            alarmManager.setExactAndAllowWhileIdle(
                                AlarmManager.RTC_WAKEUP,
                                calendar.timeInMillis,
                                pendingIntent
                            )
                        } else {
                            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
                        }
                    } catch (_: Exception) {}
                }
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registers the channel before any notification can be posted under CHANNEL_ID.
        createNotificationChannel()

        // The settings let the page, loaded from a file URL, reach other files and network URLs,
        // play audio with no tap, and keep its DOM storage.
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = true
            settings.allowFileAccessFromFileURLs = true
            settings.allowUniversalAccessFromFileURLs = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            settings.builtInZoomControls = false
            settings.displayZoomControls = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            // Disable forced dark rendering of the page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                settings.forceDark = WebSettings.FORCE_DARK_OFF
            }
            // onPageFinished runs after every page load, so the two ad SDKs are initialised again
            // each time the page finishes loading.
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Asks the page for window.APP_AD_ID and falls back to the literal in the
                    // script when that is unset. evaluateJavascript returns the result
                    // JSON-encoded, so a string comes back wrapped in quotes; for example
                    // "\"abc\"" is trimmed to abc before it is passed to StartAppSDK.init.
                    view?.evaluateJavascript("window.APP_AD_ID||'206860010'") { result ->
                        val adId = result.trim('"', '\'')
                        StartAppSDK.init(this@MainActivity, adId, false)
                        StartAppSDK.setTestAdsEnabled(false)
                        MobileAds.initialize(this@MainActivity) { }
                    }
                }
            }
            // An empty WebChromeClient, which keeps the WebView's default handling of the page's
            // browser UI events.
            webChromeClient = object : WebChromeClient() {}
            // Exposes the bridge as window.Android. Its methods run on a WebView background thread
            // rather than the main thread, which is why the bridge posts view and Toast work to
            // runOnUiThread.
            addJavascriptInterface(AlarmBridge(this@MainActivity), "Android")
        }

        // The page is loaded from the APK's assets folder, so it is there offline with no network.
        webView.loadUrl("file:///android_asset/www/index.html")
        webView.fitsSystemWindows = true
        mainLayout = RelativeLayout(this).apply {
            addView(webView, RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
        }
        setContentView(mainLayout)

        // Back steps through the WebView history first. When there is no history left, the
        // callback disables itself and dispatches the press again, so the default back behaviour
        // runs instead of this callback.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) webView.goBack()
                else { isEnabled = false; onBackPressedDispatcher.onBackPressed() }
            }
        })

        requestAllPermissions()

        // An alarm can open the activity with from_alarm set. The name and time are then passed to
        // the page's showAlarmFromNative, if the page defines it.
        if (intent?.getBooleanExtra("from_alarm", false) == true) {
            val name = intent.getStringExtra("alarm_name") ?: ""
            val time = intent.getStringExtra("alarm_time") ?: ""
            // Waits 500 ms so the page has had time to load and define showAlarmFromNative.
            // JSONObject.quote turns each value into a quoted, escaped JavaScript string literal,
            // so quotes inside a name cannot break the script.
            webView.postDelayed({
                webView.evaluateJavascript(
                    "if(window.showAlarmFromNative) showAlarmFromNative(${JSONObject.quote(name)},${JSONObject.quote(time)});",
                    null
                )
            }, 500)
        }
    }

    /**
     * Asks for both permission groups at once when the activity is created; each request is made
     * only if it is not already granted.
     */
    private fun requestAllPermissions() {
        requestNotificationPermission()
        requestLocationPermission()
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from Android 13 on; on older versions there
     * is nothing to ask for.
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    REQUEST_POST_NOTIFICATIONS
                )
            }
        }
    }

    private fun requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED) {
            // Asks for fine and coarse location together under request code 101. No result
            // callback appears in this class.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION),
                101
            )
        }
    }

    /**
     * Opens the system settings screen for this package. From Android 14 on that is the
     * full-screen-intent screen, and before that the overlay-permission screen. The same Toast
     * text is shown in both cases.
     */
    private fun requestFullScreenIntentPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Toast.makeText(this, "Please allow 'Display over other apps' for alarm auto-open",
                Toast.LENGTH_LONG).show()
            val intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).apply {
                data = Uri.parse("package:$packageName")
            }
            startActivity(intent)
        } else {
            Toast.makeText(this, "Please allow 'Display over other apps' for alarm auto-open",
                Toast.LENGTH_LONG).show()
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).apply {
                data = Uri.parse("package:$packageName")
            }
            startActivity(intent)
        }
    }

    /**
     * Handles an alarm intent delivered to an activity that already exists, using the same delayed
     * call to showAlarmFromNative as onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra("from_alarm", false)) {
            val name = intent.getStringExtra("alarm_name") ?: ""
            val time = intent.getStringExtra("alarm_time") ?: ""
            webView.postDelayed({
                webView.evaluateJavascript(
                    "if(window.showAlarmFromNative) showAlarmFromNative(${JSONObject.quote(name)},${JSONObject.quote(time)});",
                    null
                )
            }, 500)
        }
    }

    /**
     * IMPORTANCE_HIGH lets the notifications show as heads-up. Creating a channel with an id that
     * already exists does not make a second channel, so running this on every onCreate is
     * harmless.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notifications for prayer time alarms"
            enableVibration(true)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * Posts a notification confirming that an alarm was set. Tapping it opens this activity.
     */
    @SuppressLint("ObsoleteSdkInt")
    private fun showAlarmSetNotification(name: String, time: String) {
        // With CLEAR_TOP, a tap brings back the existing MainActivity instead of stacking another
        // one on top of it.
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 is shared by every confirmation notification, so all of them share one
        // PendingIntent with identical extras.
        val pendingOpen = PendingIntent.getActivity(
            this, 0, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("Alarm Set: $name")
            .setContentText("Azan at $time")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pendingOpen)
            .build()

        // Before Android 13 no runtime permission is needed, so posting is allowed. From 13 on the
        // notification is skipped without a message if the permission is missing.
        val canNotify = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

        if (canNotify) {
            // The id is name.hashCode(), so setting the same name again replaces its notification,
            // and clearAlarm can remove it with that same id.
            NotificationManagerCompat.from(this).notify(name.hashCode(), notification)
        }
    }

    inner class AlarmBridge(private val activity: MainActivity) {
        /**
         * The AdMob views and containers, which are non-null only while shown. Each non-null view
         * stops showAdMobBanner or showAdMobMrec from adding a second one.
         */
        private var bannerAdView: AdView? = null
        private var mrecAdView: AdView? = null
        private var bannerContainer: FrameLayout? = null
        private var mrecContainer: FrameLayout? = null

        /**
         * The StartApp counterparts of the fields above, also used as show-once guards and cleared
         * by the hide methods.
         */
        var startappBannerAd: Mrec? = null
        var startappBannerContainer: FrameLayout? = null
        var startappMrecAd: Mrec? = null
        var startappMrecContainer: FrameLayout? = null

        /**
         * Opens the same alarm_prefs file that rescheduleAlarms reads, fetched again on each
         * access.
         */
        private val prefs: SharedPreferences
            get() = activity.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE)

        /**
         * Stores everything rescheduleAlarms needs to rebuild the alarm, under alarm_<name hash>.
         * Saving a name again overwrites its entry, so each alarm name has at most one entry.
         */
        private fun saveAlarmPref(name: String, time: String, type: String, idx: Int, audioUrl: String) {
            val obj = JSONObject().apply {
                put("name", name)
                put("time", time)
                put("type", type)
                put("idx", idx)
                put("audioUrl", audioUrl)
            }
            prefs.edit().putString("alarm_${name.hashCode()}", obj.toString()).apply()
        }

        /**
         * Uses the key that saveAlarmPref wrote, so rescheduleAlarms will not bring a cleared
         * alarm back.
         */
        private fun removeAlarmPref(name: String) {
            prefs.edit().remove("alarm_${name.hashCode()}").apply()
        }

        /**
         * Schedules the alarm for the next time the clock reads time (in HH:mm form), posts the
         * confirmation notification and saves it for rescheduling. A call with an existing name
         * replaces that alarm, because the PendingIntent request code is the same.
         */
        @JavascriptInterface
        fun setAlarm(name: String, time: String, type: String, idx: Int, audioUrl: String) {
            // A time that does not parse returns at once, before anything is scheduled, notified
            // or saved.
            val timeParts = time.split(":")
            if (timeParts.size < 2) return
            val hr = timeParts[0].toIntOrNull() ?: return
            val min = timeParts[1].toIntOrNull() ?: return

            val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(activity, AlarmReceiver::class.java).apply {
                putExtra("alarm_name", name)
                putExtra("alarm_time", time)
                putExtra("alarm_type", type)
                putExtra("alarm_idx", idx)
                putExtra("alarm_audio_url", audioUrl)
            }
            // Must be built exactly as in rescheduleAlarms and clearAlarm, because the request
            // code of name.hashCode() identifies this alarm to AlarmManager.
            val pendingIntent = PendingIntent.getBroadcast(
                activity,
                name.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val calendar = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, hr)
                set(Calendar.MINUTE, min)
                set(Calendar.SECOND, 0)
                if (before(Calendar.getInstance())) {
                    add(Calendar.DAY_OF_MONTH, 1)
                }
            }
            // setAlarmClock fires at the exact time even in idle mode and is used whenever exact
            // alarms are allowed. On Android 12 and later, without that permission, the alarm is
            // set inexact and the user is asked to grant it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (alarmManager.canScheduleExactAlarms()) {
                    val alarmInfo = AlarmManager.AlarmClockInfo(calendar.timeInMillis, pendingIntent)
                    alarmManager.setAlarmClock(alarmInfo, pendingIntent)
                } else {
                    alarmManager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        calendar.timeInMillis,
                        pendingIntent
                    )
                    // Toast must be shown from the main thread, and bridge methods run off it.
                    activity.runOnUiThread {
                        Toast.makeText(activity,
                            "Grant exact alarm permission for precise timing",
                            Toast.LENGTH_LONG).show()
                    }
                }
            } else {
                val alarmInfo = AlarmManager.AlarmClockInfo(calendar.timeInMillis, pendingIntent)
                alarmManager.setAlarmClock(alarmInfo, pendingIntent)
            }
            // The alarm is saved only after it has been scheduled, so every stored entry matches
            // an alarm that was registered.
            showAlarmSetNotification(name, time)
            saveAlarmPref(name, time, type, idx, audioUrl)
        }

        /**
         * Cancels the alarm, its notification and its saved entry. The Intent has no extras, but
         * PendingIntent matching ignores extras, so the same component and request code identify
         * the alarm that setAlarm registered.
         */
        @JavascriptInterface
        fun clearAlarm(name: String) {
            val intent = Intent(activity, AlarmReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(
                activity, name.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Cancels the PendingIntent itself as well as the AlarmManager registration, so an
            // alarm already delivered under this code cannot run.
            pendingIntent.cancel()
            val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pendingIntent)
            NotificationManagerCompat.from(activity).cancel(name.hashCode())
            removeAlarmPref(name)
        }

        @JavascriptInterface
        fun showPersistentNotification(message: String) {
            activity.runOnUiThread {
                showAlarmSetNotification("Alarms", message)
            }
        }

        @JavascriptInterface
        fun clearPersistentNotification() {
            // Same id as the notification posted by showPersistentNotification.
            NotificationManagerCompat.from(activity).cancel("Alarms".hashCode())
        }

        /**
         * On Android 12 and later, if exact alarms are not allowed, opens the settings screen
         * where the user can allow them. Otherwise it does nothing.
         */
        @JavascriptInterface
        fun requestExactAlarmPermission() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                if (!alarmManager.canScheduleExactAlarms()) {
                    activity.runOnUiThread {
                        Toast.makeText(activity, "Please allow exact alarm permission in Settings",
                            Toast.LENGTH_LONG).show()
                    }
                    val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                        data = Uri.parse("package:${activity.packageName}")
                    }
                    activity.startActivity(intent)
                }
            }
        }

        /**
         * Accepts any format that Color.parseColor understands, such as "#RRGGBB". An unparseable
         * string is ignored and leaves the current colour.
         */
        @JavascriptInterface
        fun setStatusBarColor(color: String) {
            activity.runOnUiThread {
                try {
                    activity.window.statusBarColor = Color.parseColor(color)
                } catch (_: Exception) {}
            }
        }

        @JavascriptInterface
        fun setNavBarColor(color: String) {
            activity.runOnUiThread {
                try {
                    activity.window.navigationBarColor = Color.parseColor(color)
                } catch (_: Exception) {}
            }
        }

        /**
         * Stops AlarmService; if it is not running, the call has no effect.
         */
        @JavascriptInterface
        fun stopAlarm() {
            activity.stopService(Intent(activity, AlarmService::class.java))
        }

        @JavascriptInterface
        fun requestFullScreenIntentPermission() {
            activity.requestFullScreenIntentPermission()
        }

        /**
         * Opens the system list of battery-optimization exemptions. If that throws, it tries the
         * same Intent once more, and a second failure is ignored.
         */
        @JavascriptInterface
        fun requestBatteryOptimization() {
            activity.runOnUiThread {
                try {
                    val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    activity.startActivity(intent)
                } catch (_: Exception) {
                    try {
                        val intent = Intent(
                            Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                        )
                        activity.startActivity(intent)
                    } catch (_: Exception) {}
                }
            }
        }

        /**
         * Returns the result to the page synchronously. Below Android 13 it always reports true,
         * because no runtime permission exists there.
         */
        @JavascriptInterface
        fun hasNotificationPermission(): Boolean {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ContextCompat.checkSelfPermission(
                    activity, Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            } else {
                true
            }
        }

        @JavascriptInterface
        fun requestNotificationPermission() {
            activity.requestNotificationPermission()
        }

        /**
         * Shows the system share chooser with plain text.
         */
        @JavascriptInterface
        fun shareApp(text: String) {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
            activity.startActivity(Intent.createChooser(intent, "Share"))
        }

        /**
         * Finishes only this activity; scheduled alarms stay registered.
         */
        @JavascriptInterface
        fun exitApp() {
            activity.finish()
        }

        /**
         * Places one StartApp Mrec view at the page-supplied x, y offsets and w by h size. While
         * one is shown, further calls do nothing until hideBannerAd clears startappBannerAd.
         */
        @JavascriptInterface
        fun showBannerAd(x: Int, y: Int, w: Int, h: Int) {
            activity.runOnUiThread {
                // The guard is checked on the main thread, where the field is also written, so two
                // quick calls cannot both pass it.
                if (startappBannerAd != null) return@runOnUiThread

                val ad = Mrec(activity)
                ad.setBannerListener(object : BannerListener {
                    override fun onReceiveAd(banner: View?) {}
                    override fun onFailedToReceiveAd(banner: View?) {}
                    override fun onImpression(banner: View?) {}
                    override fun onClick(banner: View?) {}
                })

                val container = FrameLayout(activity)
                // The margins position the container from the top-left of mainLayout, and all four
                // values are used as raw view pixels.
                val params = FrameLayout.LayoutParams(w, h).apply {
                    leftMargin = x
                    topMargin = y
                }
                container.addView(ad, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ))
                mainLayout.addView(container, params)
                startappBannerAd = ad
                startappBannerContainer = container
            }
        }

        /**
         * Same as showBannerAd, but tracked in the Mrec fields, so a banner and an Mrec can be
         * shown together.
         */
        @JavascriptInterface
        fun showMrecAd(x: Int, y: Int, w: Int, h: Int) {
            activity.runOnUiThread {
                if (startappMrecAd != null) return@runOnUiThread

                val ad = Mrec(activity)
                ad.setBannerListener(object : BannerListener {
                    override fun onReceiveAd(banner: View?) {}
                    override fun onFailedToReceiveAd(banner: View?) {}
                    override fun onImpression(banner: View?) {}
                    override fun onClick(banner: View?) {}
                })

                val container = FrameLayout(activity)
                val params = FrameLayout.LayoutParams(w, h).apply {
                    leftMargin = x
                    topMargin = y
                }
                container.addView(ad, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ))
                mainLayout.addView(container, params)
                startappMrecAd = ad
                startappMrecContainer = container
            }
        }

        /**
         * Removes the AdMob banner and the StartApp banner, whichever are shown. Clearing the
         * fields lets a later show call create a new view.
         */
        @JavascriptInterface
        fun hideBannerAd() {
            activity.runOnUiThread {
                bannerContainer?.let { container ->
                    (container.parent as? ViewGroup)?.removeView(container)
                }
                // Only the AdMob view is destroyed; the StartApp view is just detached along with
                // its container.
                bannerAdView?.destroy()
                bannerAdView = null
                bannerContainer = null
                startappBannerContainer?.let { container ->
                    (container.parent as? ViewGroup)?.removeView(container)
                }
                startappBannerAd = null
                startappBannerContainer = null
            }
        }

        /**
         * Same as hideBannerAd for the two Mrec slots.
         */
        @JavascriptInterface
        fun hideMrecAd() {
            activity.runOnUiThread {
                mrecContainer?.let { container ->
                    (container.parent as? ViewGroup)?.removeView(container)
                }
                mrecAdView?.destroy()
                mrecAdView = null
                mrecContainer = null
                startappMrecContainer?.let { container ->
                    (container.parent as? ViewGroup)?.removeView(container)
                }
                startappMrecAd = null
                startappMrecContainer = null
            }
        }

        /**
         * Places an AdMob banner of the fixed BANNER size inside a container of w by h at x, y,
         * after starting its ad request. While bannerAdView is set, further calls do nothing.
         */
        @JavascriptInterface
        fun showAdMobBanner(adUnitId: String, x: Int, y: Int, w: Int, h: Int) {
            activity.runOnUiThread {
                if (bannerAdView != null) return@runOnUiThread
                val view = AdView(activity).apply {
                    this.adUnitId = adUnitId
                    setAdSize(AdSize.BANNER)
                }
                view.loadAd(AdRequest.Builder().build())

                val container = FrameLayout(activity)
                val params = FrameLayout.LayoutParams(w, h).apply {
                    leftMargin = x
                    topMargin = y
                }
                container.addView(view, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ))
                mainLayout.addView(container, params)
                bannerAdView = view
                bannerContainer = container
            }
        }

        /**
         * Same as showAdMobBanner, but with the MEDIUM_RECTANGLE size and tracked in the Mrec
         * fields, which hideMrecAd clears.
         */
        @JavascriptInterface
        fun showAdMobMrec(adUnitId: String, x: Int, y: Int, w: Int, h: Int) {
            activity.runOnUiThread {
                if (mrecAdView != null) return@runOnUiThread
                val view = AdView(activity).apply {
                    this.adUnitId = adUnitId
                    setAdSize(AdSize.MEDIUM_RECTANGLE)
                }
                view.loadAd(AdRequest.Builder().build())

                val container = FrameLayout(activity)
                val params = FrameLayout.LayoutParams(w, h).apply {
                    leftMargin = x
                    topMargin = y
                }
                container.addView(view, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ))
                mainLayout.addView(container, params)
                mrecAdView = view
                mrecContainer = container
            }
        }
    }
}
