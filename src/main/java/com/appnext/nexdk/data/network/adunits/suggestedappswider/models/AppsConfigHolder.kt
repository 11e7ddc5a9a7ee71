/*
 * Wraps a SuggestAppsConfigResponse in a single config property, and @Keep preserves the class
 * under shrinking.
 */
package com.appnext.nexdk.data.network.adunits.suggestedappswider.models

import androidx.annotation.Keep

@Keep
internal data class AppsConfigHolder(val config: SuggestAppsConfigResponse)
