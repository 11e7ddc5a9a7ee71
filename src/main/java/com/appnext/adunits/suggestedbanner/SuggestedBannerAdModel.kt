/*
 * Holds one suggested banner ad's request values as an Ad. TID and AUID are read from the given
 * AdUnitType once, at construction, and VID is a fixed string. toString prints every field.
 */
package com.appnext.adunits.suggestedbanner

import com.appnext.core.Ad
import com.appnext.nexdk.domain.model.AdUnitType

/**
 * placementId and sp are plain constructor parameters. They are exposed below as placementID and a
 * nullable sp, so callers always get a non-null value here.
 */
class SuggestedBannerAdModel(
    placementId: String,
    override val adUnitType: AdUnitType,
    override val categories: String? = "",
    override val specificCategories: String? = "",
    sp: String = "",
    override val sk: String = "",
) : Ad {

    override val VID: String = "3.0.0.14"

    override val TID: String = adUnitType.TID

    override val AUID: String = adUnitType.AUID

    override val placementID: String = placementId

    override val sp: String? = sp

    override fun toString(): String {
        return "SuggestedBannerAdModel(VID='$VID', TID='$TID', AUID='$AUID', " +
            "placementID='$placementID', categories=$categories, " +
            "specificCategories=$specificCategories, sp=$sp, sk=$sk, adUnitType=$adUnitType)"
    }
}
