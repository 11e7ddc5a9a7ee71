package com.appnext.nexdk.callbacks

import androidx.annotation.Keep
import com.appnext.core.AppnextError
import com.appnext.core.UserCallbacks

/**
 * Define the callbacks listener interface to receive callbacks about events of the AdView
 */
@Keep
interface AdViewCallbacks: UserCallbacks {

    /** AdView loaded and ready to be shown */
    fun onViewLoadedSuccessfully()

    /** Invoke in case of any View error */
    fun onViewError(error: AppnextError)

    /** Impression on AdView was received for an app with [packageName] */
    fun onAdImpressionReceived(packageName: String)

    /** AdView was clicked on for an app with [packageName] */
    fun onAdClicked(packageName: String)
}
