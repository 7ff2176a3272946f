/*
 * Plays an alarm's audio from a URL inside a foreground service while showing a high-priority
 * alarm notification whose full-screen intent opens MainActivity with the alarm's name and time.
 * onCreate registers the notification channel before onStartCommand posts the notification through
 * startForeground. The service then runs until stopSelf, which playback completion, a player
 * error, an IOException from the data source or an empty URL triggers. The single mediaPlayer
 * field is shared: playAudio releases any previous player before making a new one, and onDestroy
 * releases it.
 */
package com.sollarex.webview

import android.app.Service
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.MediaPlayer
import android.os.IBinder

import androidx.core.app.NotificationCompat

import java.io.IOException

class AlarmService : Service() {

    private var mediaPlayer: MediaPlayer? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    /**
     * This runs on each creation of the service and uses MainActivity's channel ID, so the
     * notification built below always has a channel to post to.
     */
    private fun createChannel() {
        val channel = NotificationChannel(
            MainActivity.CHANNEL_ID, MainActivity.CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notifications for prayer time alarms"
            enableVibration(true)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val name = intent?.getStringExtra("alarm_name") ?: "Prayer"
        val time = intent?.getStringExtra("alarm_time") ?: ""
        val url  = intent?.getStringExtra("alarm_audio_url") ?: ""

        // Launch MainActivity intent for full-screen intent (opens on top of lock screen)
        val launchIntent = Intent(this, MainActivity::class.java).apply {
            this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("from_alarm",  true)
            putExtra("alarm_name",  name)
            putExtra("alarm_time",  time)
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, a later alarm reuses this pending intent
        // and overwrites its extras instead of adding a second one.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, MainActivity.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("$name time")
            .setContentText("Azan playing...")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setContentIntent(pendingIntent)
            .setFullScreenIntent(pendingIntent, true)  // ← key: opens over lock screen
            .setOngoing(true)
            .build()

        // This call comes before any audio work, so it is made promptly after
        // startForegroundService. The fixed ID 1001 means a later alarm replaces this
        // notification.
        startForeground(1001, notification)

        // With no audio there is nothing to wait for, so the service and its notification end now.
        if (url.isNotEmpty()) playAudio(url) else stopSelf()

        // A restart after the system kills the service would come with a null intent and so no
        // audio: the service is not restarted.
        return START_NOT_STICKY
    }

    /**
     * Preparation is asynchronous, so playback begins in the prepared listener, not here.
     * Completion or an error stops the service, and onDestroy then releases the player.
     */
    private fun playAudio(url: String) {
        stopAudio()
        mediaPlayer = MediaPlayer().apply {
            setOnPreparedListener { it.start() }
            setOnCompletionListener { stopSelf() }
            setOnErrorListener { _, _, _ -> stopSelf(); true }
            // Only IOException is caught here. A failure at this point stops the service at once.
            try { setDataSource(url); prepareAsync() } catch (_: IOException) { stopSelf() }
        }
    }

    private fun stopAudio() {
        // stop is called only while playing, but release runs in either case.
        mediaPlayer?.apply { if (isPlaying) stop(); release() }
        mediaPlayer = null
    }

    override fun onDestroy() {
        stopAudio()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
