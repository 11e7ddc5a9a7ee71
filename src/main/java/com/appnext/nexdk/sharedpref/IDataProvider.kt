/*
 * Declares the storage contract for the SDK's ad data. Postback strings, params, app lists and
 * filtered app lists are each kept per pair of ad unit type and placement id. It also holds a
 * consent flag and an event counter.
 */
package com.appnext.nexdk.sharedpref

import com.appnext.nexdk.domain.model.AdUnitType

interface IDataProvider {



    /**
     * A value is found again only by passing the same adUnitType and placementId pair to the save,
     * get and clear calls.
     */
    fun getPostback(
        adUnitType: AdUnitType,
        placementId: String
    ): String

    fun clearForNewSDK()

    fun savePostback(
        postback: String,
        adUnitType: AdUnitType,
        placementId: String
    )

    fun clearPostback(
        adUnitType: AdUnitType,
        placementId: String
    )

    /**
     * Takes the new consent value and returns a Boolean whose meaning is left to the
     * implementation.
     */
    fun setConsent(consent: Boolean): Boolean
    var eventCounter: Int
    fun hasConsent(): Boolean

    fun saveParams(params: String, adUnitType: AdUnitType, placementId: String)

    fun saveAppsFilterNew(apps: String, adUnitType: AdUnitType, placementId: String)

    fun saveAppsNew(apps: String, adUnitType: AdUnitType, placementId: String)

    fun getParams(
        adUnitType: AdUnitType,
        placementId: String
    ): String

    fun clearParams(adUnitType: AdUnitType, placementId: String)

    fun getAppsNew(adUnitType: AdUnitType, placementId: String): String

    fun getFilterAppsNew(adUnitType: AdUnitType, placementId: String): String
}
