// Stand-in for the StartApp ad SDK, which no registry serves.
package com.startapp.sdk.ads.banner

import android.view.View

interface BannerListener {
    fun onReceiveAd(banner: View?)
    fun onFailedToReceiveAd(banner: View?)
    fun onImpression(banner: View?)
    fun onClick(banner: View?)
}
