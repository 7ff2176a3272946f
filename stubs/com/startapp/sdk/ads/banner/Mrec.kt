// Stand-in for the StartApp ad SDK, which no registry serves: an empty view that never gets an ad.
package com.startapp.sdk.ads.banner

import android.content.Context
import android.view.View

class Mrec(context: Context) : View(context) {
    fun setBannerListener(listener: BannerListener) {
        listener.onFailedToReceiveAd(this)
    }
}
