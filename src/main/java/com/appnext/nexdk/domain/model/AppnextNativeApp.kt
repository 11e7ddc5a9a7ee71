package com.appnext.nexdk.domain.model

import androidx.annotation.Keep

/**
 * One app of the offers for a host to show; bannerId identifies it to NativeAd.sendImpression and
 * sendClickAndOpen.
 */
@Keep
data class AppnextNativeApp(
    val androidPackage: String = "",
    val campaignGoal: String = "",
    val bannerId: String = "",
    val title: String = "",
    val desc: String = "",
    val urlImg: String = ""
)

data class LightAppResponse(
    val apps: List<LightApp> = emptyList()
)

data class NativeAppResponse(
    val apps: List<AppnextNativeApp> = emptyList()
)
