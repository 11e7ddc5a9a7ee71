/*
 * Lists the ad unit kinds as singleton subtypes and maps each kind to a width and height pair, a
 * display name and two string codes, TID and AUID. Each mapping is an exhaustive when over the
 * sealed subtypes, so adding a subtype fails to compile until every mapping handles it.
 */
package com.appnext.nexdk.domain.model

import com.appnext.adunits.banner.BannerSize

sealed class AdUnitType {
    object SmallBanner : AdUnitType()
    object LargeBanner : AdUnitType()
    object MediumRectangle : AdUnitType()
    object SuggestedApps : AdUnitType()
    object SuggestedAppsBanner : AdUnitType()
    object NativeAds : AdUnitType()
    object None : AdUnitType()

    /**
     * Banner kinds take their size from BannerSize. SuggestedApps and None fall back to a fixed
     * 300 by 250, and NativeAds gives 0 by 0.
     */
    fun getDimensions(): Pair<Int, Int> = when (this) {
        is SmallBanner -> Pair(BannerSize.SMALL_BANNER.width, BannerSize.SMALL_BANNER.height)
        is LargeBanner -> Pair(BannerSize.LARGE_BANNER.width, BannerSize.LARGE_BANNER.height)
        is MediumRectangle -> Pair(BannerSize.MEDIUM_RECTANGLE.width, BannerSize.MEDIUM_RECTANGLE.height)
        is SuggestedApps -> Pair(300, 250)
        is SuggestedAppsBanner -> Pair(BannerSize.SUGGESTED_BANNER.width, BannerSize.SUGGESTED_BANNER.height)
        is NativeAds -> Pair(0, 0)
        is None -> Pair(300, 250)
    }

    override fun toString(): String = when (this) {
        is SmallBanner -> "SmallBanner"
        is LargeBanner -> "LargeBanner"
        is MediumRectangle -> "MediumRectangle"
        is SuggestedApps -> "SuggestedApps"
        is SuggestedAppsBanner -> "SuggestedAppsBanner"
        is NativeAds -> "NativeAds"
        is None -> "None"
    }

    /**
     * Every unit kind shares "302"; only None returns the literal text "None" instead of a code.
     */
    val TID: String
        get() = when (this) {
            is SmallBanner -> "302"
            is LargeBanner -> "302"
            is MediumRectangle -> "302"
            is NativeAds -> "302"
            is SuggestedAppsBanner -> "302"
            is SuggestedApps -> "302"
            is None -> "None"
        }

    val AUID: String
        get() = when (this) {
            is SmallBanner -> "1002"
            is LargeBanner -> "1012"
            is MediumRectangle -> "1022"
            is SuggestedApps -> "1202"
            is NativeAds -> "1302"
            is SuggestedAppsBanner -> "972"
            is None -> "None"
        }
}
