// Stand-in for the StartApp ad SDK, which no registry serves: it only records what the app asks.
package com.startapp.sdk.adsbase

import android.content.Context
import android.util.Log

object StartAppSDK {
    @JvmStatic
    fun init(context: Context, appId: String, returnAds: Boolean) {
        Log.i("StartAppSDK", "init $appId returnAds=$returnAds")
    }

    @JvmStatic
    fun setTestAdsEnabled(enabled: Boolean) {
        Log.i("StartAppSDK", "testAds=$enabled")
    }
}
