package com.sollarex.webview

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Missing extras default to "Prayer" and empty strings, so later code never sees null.
        val alarmName     = intent.getStringExtra("alarm_name")      ?: "Prayer"
        val alarmTime     = intent.getStringExtra("alarm_time")      ?: ""
        val alarmAudioUrl = intent.getStringExtra("alarm_audio_url") ?: ""

        // Start foreground service to play audio
        val serviceIntent = Intent(context, AlarmService::class.java).apply {
            putExtra("alarm_name",      alarmName)
            putExtra("alarm_time",      alarmTime)
            putExtra("alarm_audio_url", alarmAudioUrl)
        }
        try {
            context.startForegroundService(serviceIntent)
        } catch (_: Exception) {
            // If starting a foreground service is refused, fall back to a plain service start so
            // the audio still gets a chance to play; if that is refused too, MainActivity still opens.
            try { context.startService(serviceIntent) } catch (_: Exception) {}
        }

        // Also launch MainActivity
        val activityIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("from_alarm",  true)
            putExtra("alarm_name",  alarmName)
            putExtra("alarm_time",  alarmTime)
        }
        // Launching an activity from the background can be blocked; that failure is ignored
        // because the service's full-screen notification also opens the activity.
        try { context.startActivity(activityIntent) } catch (_: Exception) {}
    }
}
