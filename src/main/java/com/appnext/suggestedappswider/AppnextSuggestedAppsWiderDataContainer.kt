package com.appnext.suggestedappswider

import androidx.annotation.Keep
import com.appnext.core.ECPM

/**
 * What a suggested apps load hands to AppnextSuggestedAppsWiderView.load.
 */
@Keep
interface AppnextSuggestedAppsWiderDataContainer {
    val ecpm: ECPM
}
