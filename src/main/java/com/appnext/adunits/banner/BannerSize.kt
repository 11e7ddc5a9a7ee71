/*
 * Maps each supported banner size to its width, height, numeric id and AdUnitType.
 */
package com.appnext.adunits.banner

import androidx.annotation.Keep

import com.appnext.nexdk.domain.model.AdUnitType

@Keep
enum class BannerSize(
    val width: Int,
    val height: Int,
    val id: Int,
    val adUnitType: AdUnitType
) {
    SMALL_BANNER(320, 50, 1002, AdUnitType.SmallBanner),
    /**
     * Has the same 320 by 100 size as SUGGESTED_BANNER; only id and adUnitType tell them apart.
     */
    LARGE_BANNER(320, 100, 1012, AdUnitType.LargeBanner),
    MEDIUM_RECTANGLE(300, 250, 1022, AdUnitType.MediumRectangle),
    SUGGESTED_BANNER(320, 100, 972, AdUnitType.SuggestedAppsBanner);
}
