/*
 * Describes one ad request as an Ad. TID and AUID come from the given AdUnitType, placementID and
 * sp come from the constructor arguments, and VID is a fixed string literal.
 */
package com.appnext.adunits.nativeads

import com.appnext.core.Ad
import com.appnext.nexdk.domain.model.AdUnitType

/**
 * Represents native ad model
 */

class NativeAdModel(
    placementId: String,
    override val adUnitType: AdUnitType,
    override val categories: String? = "",
    override val specificCategories: String? = "",
    sp: String = "",
    override val sk: String = ""
) : Ad {
    override val VID: String = "3.0.0.14"
    override val TID: String = adUnitType.TID
    override val AUID: String = adUnitType.AUID
    override val placementID: String = placementId
    /**
     * The sp constructor parameter is non-null, so this nullable override never holds null here.
     */
    override val sp: String? = sp

    override fun toString(): String {
        return "NativeAdModel(VID='$VID', TID='$TID', AUID='$AUID', placementID='$placementID', " +
                "categories=$categories, specificCategories=$specificCategories, sp=$sp, sk=$sk, " +
                "adUnitType=$adUnitType)"
    }
}
