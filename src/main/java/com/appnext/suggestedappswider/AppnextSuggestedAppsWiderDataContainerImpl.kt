/*
 * Holds the ECPM value handed to callers through the data container interface.
 */
package com.appnext.suggestedappswider

import com.appnext.core.ECPM

internal class AppnextSuggestedAppsWiderDataContainerImpl(override val ecpm: ECPM):
    AppnextSuggestedAppsWiderDataContainer
