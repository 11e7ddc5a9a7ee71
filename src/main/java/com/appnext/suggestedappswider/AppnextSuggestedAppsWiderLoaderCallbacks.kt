/*
 * Callbacks for a load. Success delivers the data container, and failures arrive through the
 * inherited AdLoadErrorCallbacks methods.
 */
package com.appnext.suggestedappswider

import androidx.annotation.Keep
import com.appnext.nexdk.callbacks.AdLoadErrorCallbacks

@Keep
interface AppnextSuggestedAppsWiderLoaderCallbacks: AdLoadErrorCallbacks {
    fun onAdsLoadedSuccessfully(appnextSuggestedAppsWiderDataContainer: AppnextSuggestedAppsWiderDataContainer)
}
