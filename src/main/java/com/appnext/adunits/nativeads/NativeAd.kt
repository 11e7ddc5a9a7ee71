/*
 * Exposes the native ad unit to callers. Each setter and loadAds hands its arguments to
 * NativeAdsBase, which stores them and runs the load. The companion reports impressions and clicks
 * through the base's internal helpers.
 */
package com.appnext.adunits.nativeads

import android.content.Context

import androidx.annotation.Keep

import com.appnext.nexdk.callbacks.NativeAdCallback

@Keep
class NativeAd : NativeAdsBase() {

    override fun setPlacementId(placementId: String) {
        super.setPlacementId(placementId)
    }

    override fun setPostBack(postback: String) {
        super.setPostBack(postback)
    }

    override fun setCategories(category: String) {
        super.setCategories(category)
    }

    override fun setSpecificCategories(lockCat: String) {
        super.setSpecificCategories(lockCat)
    }

    override fun setSearchByPackage(packageName: String) {
        super.setSearchByPackage(packageName)
    }

    override fun setMaxResults(count: Int) {
        super.setMaxResults(count)
    }

    /**
     * Load native ads
     */
    fun loadAds(
        context: Context, placementId: String, listener: NativeAdCallback? = null,
        searchKeyWord: String = ""
    ) {
        // Passing null for postback keeps the value stored by setPostBack. An empty placementId
        // keeps the previously stored placement.
        super.loadAds(context, listener, null, placementId, searchKeyWord)
    }

    companion object {
        /**
         * These public entry points let code outside the module report events, because the
         * NativeAdsBase helpers they call are internal.
         */
        fun sendImpression(bannerId: String, placementId: String) {
            NativeAdsBase.sendImpression(bannerId, placementId)
        }

        fun sendImpressionList(bannerIds: List<String>, placementId: String) {
            NativeAdsBase.sendImpressionList(bannerIds, placementId)
        }

        fun sendClickAndOpen(bannerId: String, placementId: String) {
            NativeAdsBase.sendClickAndOpen(bannerId, placementId)
        }
    }
}
