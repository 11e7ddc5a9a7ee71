/*
 * Provides a public banner view whose configuration calls, ad loading and eCPM requests all go to
 * BannerViewBase. Each override here only calls the super method with the same arguments, so every
 * behaviour comes from the base class.
 */
package com.appnext.adunits.banner

import android.content.Context
import android.util.AttributeSet

import androidx.annotation.Keep

import com.appnext.nexdk.callbacks.AdCallbacks
import com.appnext.nexdk.callbacks.OnECPMLoaded

@Keep
class BannerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    BannerViewBase(context, attrs, defStyleAttr) {

    override fun setSize(size: BannerSize) {
        super.setSize(size)
    }

    override fun setSmartBanner(isSmart: Boolean) {
        super.setSmartBanner(isSmart)
    }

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

    @JvmOverloads
    fun load(
        context: Context,
        callbacks: AdCallbacks? = null,
        postback: String? = "",
        placementId: String = "",
        searchKeyword: String = ""
    ) {
        super.loadAds(context, callbacks, postback, placementId, searchKeyword)
    }

    override fun getECPM(onECPMLoaded: OnECPMLoaded, searchKeyword: String) {
        super.getECPM(onECPMLoaded, searchKeyword)
    }

    override fun setIsInRecyclerView() {
        super.setIsInRecyclerView()
    }
}
