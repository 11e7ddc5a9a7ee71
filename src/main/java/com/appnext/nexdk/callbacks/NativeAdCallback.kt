/*
 * Host listener for native ad loads: the received app list, or an error.
 */
package com.appnext.nexdk.callbacks

import androidx.annotation.Keep
import com.appnext.core.AppnextError
import com.appnext.nexdk.domain.model.AppnextNativeApp

@Keep
interface NativeAdCallback {
    fun onNativeAdsReceivedSuccessful(apps: List<AppnextNativeApp>)
    fun onNativeAdsReceivedError(error: AppnextError)
}
