package com.appnext.nexdk.callbacks

import androidx.annotation.Keep

/**
 * A banner's listener: the load's outcome and the events of the ad view it then shows.
 */
@Keep
interface AdCallbacks : AdViewCallbacks, AdLoadErrorCallbacks {
    fun onAdsLoadedSuccessfully()
}
