/*
 * Extends AdLoad with one callback, onAdsLoadedError, which receives an AppnextError.
 */
package com.appnext.nexdk.callbacks

import com.appnext.core.AppnextError

interface AdLoadErrorCallbacks: AdLoad {

    fun onAdsLoadedError(error: AppnextError)
}
