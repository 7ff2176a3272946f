/*
 * Tests the alarm paths of MainActivity under Robolectric through the "Android" JavaScript bridge
 * that the activity registers on its WebView. setAlarm schedules an alarm, posts an "Alarm Set"
 * notification and saves the alarm to the "alarm_prefs" preferences. A fired alarm reaches a
 * receiver, which starts AlarmService; the service plays the audio in the foreground and opens the
 * page. A boot broadcast schedules the saved alarms again. start() runs before each test and
 * grants notification permission, so every test begins with a fresh activity and bridge.
 */
package com.sollarex.webview

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import java.io.IOException
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AlarmsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarmManager = app.getSystemService(AlarmManager::class.java)
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * The same preferences the bridge writes, with one entry per alarm keyed "alarm_" plus the
     * hashCode of the alarm name.
     */
    private val prefs = app.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE)
    private lateinit var bridge: MainActivity.AlarmBridge

    @Before
    fun start() {
        // The grant comes before the activity is built, so the notifications counted by titles()
        // can be posted.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        bridge = shadowOf(webViewOf(activity)).getJavascriptInterface("Android") as MainActivity.AlarmBridge
    }

    /** "HH:MM" of now plus [minutes], with the second at which it next comes. */
    private fun at(minutes: Int): Pair<String, Long> {
        // The seconds are zeroed because the bridge gets only "HH:MM", so the expected trigger has
        // to fall on a whole minute.
        val calendar = Calendar.getInstance().apply { add(Calendar.MINUTE, minutes); set(Calendar.SECOND, 0) }
        val time = "%02d:%02d".format(calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE])
        // A negative offset gives a clock time that has already passed today, so its next
        // occurrence is tomorrow. For example, at 10:00, at(-61) returns "08:59" with tomorrow's
        // 08:59. The string is built before this shift, so only the trigger second moves.
        if (minutes < 0) calendar.add(Calendar.DAY_OF_MONTH, 1)
        // Divided down to seconds so the value matches scheduled(), which drops milliseconds the
        // same way.
        return time to calendar.timeInMillis / 1000
    }

    /** Each scheduled alarm's name, with the second it goes off. */
    private fun scheduled() = shadowOf(alarmManager).scheduledAlarms.associate {
        // The key is the alarm_name extra from each alarm's PendingIntent, and associate keeps
        // only the last alarm for any name that repeats.
        shadowOf(it.operation).savedIntent.getStringExtra("alarm_name") to it.triggerAtTime / 1000
    }

    /**
     * Read as a set, so the order and number of notifications do not affect the comparison.
     */
    private fun titles() = notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }.toSet()

    @Test
    fun setAlarmSchedulesTheNextTimeNotifiesAndSaves() {
        // An offset of 61 minutes keeps both times clear of the current minute, one ahead of now
        // and one behind it.
        val (later, laterAt) = at(61)
        val (earlier, earlierAt) = at(-61)
        bridge.setAlarm("Asr", later, "prayer", 2, "https://example.org/asr.mp3")
        bridge.setAlarm("Fajr", earlier, "prayer", 0, "")
        // Fajr's time has already passed today, so it is expected at the same clock time tomorrow.
        assertEquals(mapOf("Asr" to laterAt, "Fajr" to earlierAt), scheduled())
        assertEquals(setOf("Alarm Set: Asr", "Alarm Set: Fajr"), titles())
        val saved = JSONObject(prefs.getString("alarm_${"Asr".hashCode()}", null)!!)
        assertEquals(later, saved.getString("time"))
        assertEquals("https://example.org/asr.mp3", saved.getString("audioUrl"))
        // Exactly two entries are expected, one for each alarm that was set.
        assertEquals(2, prefs.all.size)

        // "5" has no colon and "aa:bb" has no numbers, so neither call may schedule an alarm or
        // save anything.
        bridge.setAlarm("Bad", "5", "prayer", 1, "")
        bridge.setAlarm("Bad", "aa:bb", "prayer", 1, "")
        assertEquals(setOf("Asr", "Fajr"), scheduled().keys)
        assertEquals(2, prefs.all.size)
    }

    @Test
    fun clearAlarmRemovesOnlyThatAlarm() {
        bridge.setAlarm("Asr", at(61).first, "prayer", 2, "")
        bridge.setAlarm("Fajr", at(-61).first, "prayer", 0, "")
        // Clearing Asr must remove its alarm, its notification and its saved entry, and leave all
        // of Fajr's in place.
        bridge.clearAlarm("Asr")
        assertEquals(setOf("Fajr"), scheduled().keys)
        assertEquals(setOf("Alarm Set: Fajr"), titles())
        assertEquals(setOf("alarm_${"Fajr".hashCode()}"), prefs.all.keys)
    }

    @Test
    fun persistentNotificationShowsAndClears() {
        bridge.showPersistentNotification("Next: Asr")
        assertEquals("Azan at Next: Asr", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TEXT))
        bridge.clearPersistentNotification()
        assertTrue(notifications.allNotifications.isEmpty())
    }

    /** Sets an alarm for [url], fires it and starts the service that its receiver asked for. */
    private fun ring(url: String): Pair<org.robolectric.android.controller.ServiceController<AlarmService>, Intent> {
        bridge.setAlarm("Asr", "15:30", "prayer", 2, url)
        shadowOf(alarmManager).scheduledAlarms.single().operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val serviceIntent = shadowOf(app).nextStartedService
        assertEquals(AlarmService::class.java.name, serviceIntent.component!!.className)
        val service = Robolectric.buildService(AlarmService::class.java, serviceIntent).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        return service to shadowOf(app).nextStartedActivity
    }

    /**
     * MediaInfo(3000, 0) gives the url a 3000 ms duration, so a player can load it. The create
     * listener keeps the shadow of the next MediaPlayer made. The returned lambda has to be called
     * only after ring(), because that is when the player is created.
     */
    private fun player(url: String): () -> ShadowMediaPlayer {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(3000, 0))
        var player: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        return { player!! }
    }

    @Test
    fun firedAlarmPlaysTheAzanInTheForegroundAndOpensThePage() {
        val url = "https://example.org/azan.mp3"
        val player = player(url)
        val (service, opened) = ring(url)
        val shadowService = shadowOf(service.get())
        assertEquals("Asr time", shadowService.lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        assertNotNull(shadowService.lastForegroundNotification.fullScreenIntent)
        assertEquals(ShadowMediaPlayer.State.STARTED, player().state)
        assertEquals(DataSource.toDataSource(url), player().dataSource)
        // Advancing the looper by the 3000 ms duration ends playback, and the service must then
        // stop itself.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertTrue(shadowService.isStoppedBySelf)

        assertTrue(opened.getBooleanExtra("from_alarm", false))
        val activity = Robolectric.buildActivity(MainActivity::class.java, opened).setup()
        // The evaluated script is read only after the main looper has advanced 500 ms.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        val webView = shadowOf(webViewOf(activity.get()))
        assertEquals("if(window.showAlarmFromNative) showAlarmFromNative(\"Asr\",\"15:30\");", webView.lastEvaluatedJavascript)
        // A new intent sent to the activity that is already open must show the new alarm's name
        // and time.
        activity.newIntent(Intent(opened).putExtra("alarm_name", "Isha").putExtra("alarm_time", "20:15"))
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertEquals("if(window.showAlarmFromNative) showAlarmFromNative(\"Isha\",\"20:15\");", webView.lastEvaluatedJavascript)
    }

    @Test
    fun audioThatCannotBeOpenedStopsTheService() {
        val url = "https://example.org/missing.mp3"
        // addException makes setting this data source throw, so playback never starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), IOException("not found"))
        assertTrue(shadowOf(ring(url).first.get()).isStoppedBySelf)
    }

    @Test
    fun alarmWithoutAudioStopsTheService() {
        // An empty audio url means there is nothing to play, and the service still has to stop
        // itself.
        assertTrue(shadowOf(ring("").first.get()).isStoppedBySelf)
    }

    @Test
    fun refusedServiceStartStillOpensThePage() {
        // Both service starts throw, the way a start refused in the background does. The receiver
        // must still open the activity, which is recorded on the app because ContextWrapper passes
        // startActivity through to it.
        val background = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent?) = throw IllegalStateException("in background")
            override fun startService(service: Intent?) = throw IllegalStateException("in background")
        }
        AlarmReceiver().onReceive(background, Intent().putExtra("alarm_name", "Asr"))
        assertEquals("Asr", shadowOf(app).nextStartedActivity.getStringExtra("alarm_name"))
    }

    @Test
    fun stopAlarmStopsTheServiceAndItsAudio() {
        val url = "https://example.org/azan.mp3"
        val player = player(url)
        val service = ring(url).first
        bridge.stopAlarm()
        // stopAlarm must ask the system to stop AlarmService. Destroying the service must then
        // release its player, which the END state shows.
        assertEquals(AlarmService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        assertEquals(ShadowMediaPlayer.State.END, player().state)
    }

    @Test
    fun bootSchedulesTheSavedAlarmsAgain() {
        bridge.setAlarm("Asr", at(61).first, "prayer", 2, "")
        bridge.setAlarm("Fajr", at(-61).first, "prayer", 0, "")
        val before = scheduled()
        // The reschedule is checked twice, once with exact alarms allowed and once with them
        // refused.
        for (exactAllowed in listOf(true, false)) {
            ShadowAlarmManager.setCanScheduleExactAlarms(exactAllowed)
            // Every alarm is cancelled first, so only the boot broadcast can bring them back.
            shadowOf(alarmManager).scheduledAlarms.forEach { alarmManager.cancel(it.operation) }
            assertTrue(scheduled().isEmpty())
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            shadowOf(Looper.getMainLooper()).idle()
            // The same names and seconds must return, rebuilt from the saved preferences.
            assertEquals(before, scheduled())
            // The system refuses an exact alarm to an app that is not allowed them.
            assertEquals(exactAllowed, shadowOf(alarmManager).scheduledAlarms.all { it.windowLengthMs == 0L })
        }
    }
}
