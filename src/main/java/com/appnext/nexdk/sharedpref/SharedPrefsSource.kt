/*
 * Stores the SDK's per-unit ad data and a few global values in one private SharedPreferences file.
 * Apps, filtered apps, params and postback strings are kept per ad unit type and placement, while
 * consent and the event counter are global keys. Reads of ad data return an empty string when
 * nothing is stored, and clearForNewSDK drops every per-unit entry while keeping consent and the
 * counter.
 */
package com.appnext.nexdk.sharedpref

import android.content.Context
import com.appnext.nexdk.domain.model.AdUnitType
import com.appnext.nexdk.utils.Constants
import com.google.gson.Gson

/**
 * IDataProvider on the SDK's SharedPreferences. Ad data is keyed "<kind>_<adUnitType>_<placementId>".
 */
class SharedPrefsSource(context: Context, @Suppress("UNUSED_PARAMETER") gson: Gson) : IDataProvider {
    private val prefs = context.getSharedPreferences(Constants.SDK_PREFS, Context.MODE_PRIVATE)

    /**
     * Example: kind params with placement placement-main gives "params_<type>_placement-main",
     * where <type> is the AdUnitType's toString.
     */
    private fun key(kind: String, adUnitType: AdUnitType, placementId: String) = "${kind}_${adUnitType}_$placementId"

    private fun get(kind: String, adUnitType: AdUnitType, placementId: String): String =
        prefs.getString(key(kind, adUnitType, placementId), "") ?: ""

    /**
     * apply writes in the background and reports no outcome; setConsent, eventCounter and
     * clearForNewSDK use commit instead, which blocks and returns whether the write succeeded.
     */
    private fun put(kind: String, value: String, adUnitType: AdUnitType, placementId: String) =
        prefs.edit().putString(key(kind, adUnitType, placementId), value).apply()

    private fun remove(kind: String, adUnitType: AdUnitType, placementId: String) =
        prefs.edit().remove(key(kind, adUnitType, placementId)).apply()

    override fun getPostback(adUnitType: AdUnitType, placementId: String) = get(POSTBACK, adUnitType, placementId)

    override fun clearForNewSDK() {
        val editor = prefs.edit()
        // Matches by kind prefix, so "params_" covers every type and placement; the consent and
        // eventCounter keys match none of the prefixes and survive.
        prefs.all.keys.filter { key -> AD_DATA.any { key.startsWith("${it}_") } }.forEach { editor.remove(it) }
        editor.commit()
    }

    override fun savePostback(postback: String, adUnitType: AdUnitType, placementId: String) =
        put(POSTBACK, postback, adUnitType, placementId)

    override fun clearPostback(adUnitType: AdUnitType, placementId: String) = remove(POSTBACK, adUnitType, placementId)

    override fun setConsent(consent: Boolean): Boolean = prefs.edit().putBoolean(CONSENT, consent).commit()

    /**
     * Unset reads as 0; each assignment commits synchronously.
     */
    override var eventCounter: Int
        get() = prefs.getInt(EVENT_COUNTER, 0)
        set(value) {
            prefs.edit().putInt(EVENT_COUNTER, value).commit()
        }

    /**
     * With no stored value, consent counts as given.
     */
    override fun hasConsent(): Boolean = prefs.getBoolean(CONSENT, true)

    override fun saveParams(params: String, adUnitType: AdUnitType, placementId: String) =
        put(PARAMS, params, adUnitType, placementId)

    override fun saveAppsFilterNew(apps: String, adUnitType: AdUnitType, placementId: String) =
        put(FILTERED_APPS, apps, adUnitType, placementId)

    override fun saveAppsNew(apps: String, adUnitType: AdUnitType, placementId: String) =
        put(APPS, apps, adUnitType, placementId)

    override fun getParams(adUnitType: AdUnitType, placementId: String) = get(PARAMS, adUnitType, placementId)

    override fun clearParams(adUnitType: AdUnitType, placementId: String) = remove(PARAMS, adUnitType, placementId)

    override fun getAppsNew(adUnitType: AdUnitType, placementId: String) = get(APPS, adUnitType, placementId)

    override fun getFilterAppsNew(adUnitType: AdUnitType, placementId: String) = get(FILTERED_APPS, adUnitType, placementId)

    companion object {
        private const val APPS = "apps"
        private const val FILTERED_APPS = "filteredApps"
        private const val PARAMS = "params"
        private const val POSTBACK = "postback"
        private const val CONSENT = "consent"
        private const val EVENT_COUNTER = "eventCounter"
        // The per-unit kinds clearForNewSDK removes.
        private val AD_DATA = listOf(APPS, FILTERED_APPS, PARAMS, POSTBACK)
    }
}
