package com.sollarex.webview

import android.view.ViewGroup
import android.webkit.WebView

/** MainActivity's layout: the RelativeLayout that holds the WebView and the ad containers. */
fun mainLayoutOf(activity: MainActivity): ViewGroup =
    activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup

fun webViewOf(activity: MainActivity): WebView = mainLayoutOf(activity).getChildAt(0) as WebView
