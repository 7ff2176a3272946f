/*
 * Asks MainActivity to reschedule the saved alarms once the device has finished booting. It
 * ignores every other broadcast action.
 */
package com.sollarex.webview

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) MainActivity.rescheduleAlarms(context)
    }
}
