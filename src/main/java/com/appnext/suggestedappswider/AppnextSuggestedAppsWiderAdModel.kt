/*
 * Describes a suggested-apps ad request for one placement; most Ad properties come from the
 * constructor arguments or from the given AdUnitType.
 */
package com.appnext.suggestedappswider

import com.appnext.core.Ad
import com.appnext.nexdk.domain.model.AdUnitType

class AppnextSuggestedAppsWiderAdModel(placementId:String,
                                       adUnitType: AdUnitType,
                                       packageName: String? = "",
                                       categories: String? = "",
                                       specificCategories: String? = ""): Ad {
    /**
     * VID is a fixed value and does not depend on any constructor argument.
     */
    override val VID: String = "3.0.0.14"
    override val TID: String = adUnitType.TID
    override val AUID: String = adUnitType.AUID
    override val placementID: String = placementId
    override val categories: String? = categories
    override val specificCategories: String? = specificCategories
    /**
     * sp holds packageName, which defaults to an empty string but may be passed as null.
     */
    override val sp: String? = packageName
    override val adUnitType: AdUnitType = adUnitType
    override val sk: String = ""
}
