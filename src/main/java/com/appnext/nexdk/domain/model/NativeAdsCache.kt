/*
 * Holds one cached native ad as six string fields, each defaulting to empty.
 */
package com.appnext.nexdk.domain.model

data class NativeAdsCache(
    val androidPackage: String  = "",
    val campaignGoal: String   = "",
    val bannerId: String = "",
    val market_url: String = "",
    val pixelImp: String = "",
    val urlApp: String = "",
)
