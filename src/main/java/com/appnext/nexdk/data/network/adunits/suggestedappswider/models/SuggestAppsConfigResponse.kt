/*
 * Configuration model in which @SerializedName maps JSON keys to Kotlin property names and @Keep
 * preserves the class under shrinking.
 */
package com.appnext.nexdk.data.network.adunits.suggestedappswider.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-arg constructor that Gson uses, and a
 * key missing from the JSON keeps the default shown.
 */
@Keep
data class SuggestAppsConfigResponse(
    val vid: String = "",
    @SerializedName("urlApp_protection")
    val urlAppProtection: Boolean = true,
    @SerializedName("ads_caching_time_minutes")
    val adsCachingTimeMinutes: Int = 90,
    @SerializedName("report_analytics")
    val shouldReportAnalytics: Boolean = false,
    @SerializedName("resolve_timeout")
    val webViewTimeout: Int = 8,
    @SerializedName("update_info")
    val updateInfo: UpdateInfo = UpdateInfo(),
    @SerializedName("dlEnable")
    val dlEnable: Boolean = false,
    @SerializedName("score_refresh_time_min")
    val scoreRefreshTimeMin: Int = 20160,
    @SerializedName("n_clusters")
    val nCluster: Int = 3,
    @SerializedName("dlurl")
    val dlUrl: String = ""
)
