/*
 * Keeps mutable native-ad request settings per instance and turns them into a NexDKAdapter load.
 * The setters only store values. loadAds initializes the SDK if needed, merges its own placementId
 * and postback into the stored fields, then starts the load. When ads arrive, the callback fetches
 * the filtered native ads for the stored placement and passes at most maximumAdsCount of them to
 * the caller. The callback reads the fields when it runs, so a setter or another loadAds call made
 * before then changes what it uses.
 */
package com.appnext.adunits.nativeads

import android.content.Context

import com.appnext.core.AppnextError
import com.appnext.core.UserCallbacks
import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.adapter.NexDKAdapter
import com.appnext.nexdk.callbacks.AdCallbacks
import com.appnext.nexdk.callbacks.NativeAdCallback
import com.appnext.nexdk.domain.model.AdUnitType

abstract class NativeAdsBase : UserCallbacks {

    private var placementId = ""
    private var postback = ""
    private var category = ""
    private var lockCat = ""
    private var searchPackage = ""
    /**
     * This value is read when ads arrive, not when loadAds is called. For example, with 20 and 35
     * filtered ads, the first 20 are delivered. With 0, an empty list is delivered.
     */
    internal var maximumAdsCount = 20 // Defines the number of native ads that to return

    open fun setPlacementId(placementId: String) {
        this.placementId = placementId
    }

    open fun setPostBack(postback: String) {
        this.postback = postback
    }

    open fun setCategories(category: String) {
        this.category = category
    }

    open fun setSpecificCategories(lockCat: String) {
        this.lockCat = lockCat
    }

    open fun setSearchByPackage(packageName: String) {
        this.searchPackage = packageName
    }

    open fun setMaxResults(max: Int = 20) {
        this.maximumAdsCount = max
    }

    /**
     * Load native ads
     */
    @JvmOverloads
    fun loadAds(
        context: Context, callbacks: NativeAdCallback? = null, postback: String? = "",
        placementId: String = this.placementId,
        searchKeyWord: String = ""
    ) {
        // Any exception thrown while setting up the load ends up in a Result that is discarded. In
        // that case neither callback method is called.
        runCatching {
            AppLogger.startTimer()
            // This makes sure initialize has been called before the adapter is used below.
            if (!AppnextSDK.instance.isInitialized()) {
                AppLogger.e("NATIVE_ADS", "SDK not Initialized initializing")
                AppnextSDK.instance.initialize(context)
            }
            // A non-empty argument replaces the stored placement for this load and for later
            // loads. An empty one keeps whatever setPlacementId or an earlier load stored.
            if (placementId.isNotEmpty()) {
                this.placementId = placementId
            }
            // A null or empty postback leaves the stored one in place. A non-empty value
            // overwrites it for later loads too.
            if (!postback.isNullOrEmpty()) {
                this.postback = postback
            }

            AppLogger.logTimerEvent("loadAds")

            // category, lockCat and searchPackage are read from the fields at this moment, so
            // setters called later do not affect this request.
            NexDKAdapter.loadByAdUnit(
                context,
                this.placementId,
                this.postback,
                object : AdCallbacks {
                    override fun onViewLoadedSuccessfully() {
                        AppLogger.d("NATIVE_ADS", "onViewLoadedSuccessfully")
                    }

                    override fun onAdClicked(packageName: String) {
                        // do nothing
                    }

                    override fun onAdImpressionReceived(packageName: String) {
                    }

                    override fun onViewError(error: AppnextError) {
                        // do nothing
                    }

                    override fun onAdsLoadedSuccessfully() {
                        AppLogger.d("NATIVE_ADS", "onAdsLoadedSuccessfully")
                        // Filtering uses the stored placementId, the one the load used.
                        val apps = NexDKAdapter.getNativeFilteredAds(
                            context,
                            AdUnitType.NativeAds,
                            this@NativeAdsBase.placementId
                        )
                        // If callbacks is null, the result goes nowhere. Otherwise the list is cut
                        // to maximumAdsCount, while the log line below records the full filtered
                        // list.
                        callbacks?.onNativeAdsReceivedSuccessful(apps.take(this@NativeAdsBase.maximumAdsCount))
                        AppLogger.logLongMessage("NATIVE_ADS_RESPONSE", "apps = $apps")
                    }

                    override fun onAdsLoadedError(error: AppnextError) {
                        AppLogger.d("NATIVE_ADS", "onAdsLoadedError error = $error")
                        callbacks?.onNativeAdsReceivedError(error)
                    }
                },
                AdUnitType.NativeAds,
                null,
                category,
                lockCat,
                searchPackage,
                searchKeyWord
            )
        }
    }

    companion object {
        /**
         * These helpers are internal, so only code in this module, such as the NativeAd companion,
         * can reach the SDK repository through them.
         */
        internal fun sendImpression(bannerId: String, placementId: String) {
            AppnextSDK.instance.sdkRepository.sendImpression(bannerId, placementId)
        }

        internal fun sendImpressionList(bannerIds: List<String>, placementId: String) {
            AppnextSDK.instance.sdkRepository.sendImpressionList(bannerIds, placementId)
        }

        internal fun sendClickAndOpen(bannerId: String, placementId: String) {
            AppnextSDK.instance.sdkRepository.sendClickAndOpen(bannerId, placementId)
        }
    }

}
