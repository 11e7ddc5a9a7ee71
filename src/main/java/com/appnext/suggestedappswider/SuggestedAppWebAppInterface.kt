/*
 * Forwards calls from the ad page's JavaScript to AdViewCallbacks, passing arguments unchanged,
 * except onViewError, which wraps its string in AppnextError.
 */
package com.appnext.suggestedappswider

import android.webkit.JavascriptInterface

import com.appnext.core.AppnextError
import com.appnext.nexdk.callbacks.AdViewCallbacks

/**
 * WebView runs these methods on its own background thread, so the callbacks do not run on the main
 * thread.
 */
class SuggestedAppWebAppInterface(private val userCallbacks: AdViewCallbacks) {

    @JavascriptInterface
    fun onAdClicked(packageName: String) {
        userCallbacks.onAdClicked(packageName)
    }

    @JavascriptInterface
    fun onViewLoadedSuccessfully() {
        userCallbacks.onViewLoadedSuccessfully()
    }

    @JavascriptInterface
    fun onAdImpressionReceived(packageName: String) {
        userCallbacks.onAdImpressionReceived(packageName)
    }

    @JavascriptInterface
    fun onViewError(error: String) {
        userCallbacks.onViewError(AppnextError(error))
    }

}
