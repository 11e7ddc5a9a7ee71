/*
 * Holds mutable configuration values, each with a default, so an instance built with no arguments
 * is usable as-is.
 */
package com.appnext.nexdk.data.network.adunits.suggestedappswider.models

data class SuggestedAppsConfigSharedData(
    var configWebViewTimeout: Long = 0,
    var configUrlAppProtection: Boolean = false,
    var configReportAnalytics: Boolean = false,
    var dlEnable: Boolean = false,
    var scoreRefreshTimeMin: Int = 20160,
    var nCluster: Int? = 3,
    var dlUrl: String = ""
)
