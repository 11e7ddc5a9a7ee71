/*
 * Bundles the parameters of one banner ad request as an Ad: the placement and category filters
 * come straight from the constructor, while TID and AUID are read from the given AdUnitType.
 */
package com.appnext.adunits.banner

import com.appnext.core.Ad
import com.appnext.nexdk.domain.model.AdUnitType

/**
 * Ad parameters for a banner placement.
 */
class BannerAdModel(
    placementId: String,
    adUnitType: AdUnitType,
    categories: String? = "",
    specificCategories: String? = "",
    sp: String = "",
    sk: String = ""
) : Ad {
    /**
     * The same constant for every instance; no constructor argument changes it.
     */
    override val VID: String = "3.0.0.14"
    override val TID: String = adUnitType.TID
    override val AUID: String = adUnitType.AUID
    override val placementID: String = placementId

    override val categories: String? = categories
    override val specificCategories: String? = specificCategories
    override val sp: String? = sp
    override val adUnitType: AdUnitType = adUnitType
    override val sk: String = sk

    override fun toString(): String {
        // Nullable fields are printed unquoted, so a null categories value shows as the word null.
        return "BannerAdModel(VID='$VID', TID='$TID', AUID='$AUID', placementID='$placementID', " +
                "categories=$categories, specificCategories=$specificCategories, sp=$sp, " +
                "sk=$sk, adUnitType=$adUnitType)"
    }
}
