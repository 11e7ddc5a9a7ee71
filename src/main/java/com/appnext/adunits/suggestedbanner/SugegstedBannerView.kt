package com.appnext.adunits.suggestedbanner

import android.content.Context
import android.util.AttributeSet

import androidx.annotation.Keep

import com.appnext.nexdk.callbacks.AdCallbacks
import com.appnext.nexdk.callbacks.OnECPMLoaded

@Keep
class SugegstedBannerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : SuggestedBannerViewBase(context, attrs, defStyleAttr) {

    /**
     * Sets smart banner
     *
     * @param isSmart
     */
    override fun setSmartBanner(isSmart: Boolean) {
        // Every override in this class only calls the SuggestedBannerViewBase version, so
        // behaviour changes belong in the base class.
        super.setSmartBanner(isSmart)
    }

    /**
     * Sets placement id
     *
     * @param placementId
     */
    override fun setPlacementId(placementId: String) {
        super.setPlacementId(placementId)
    }

    /**
     * Sets post back
     *
     * @param postback
     */
    override fun setPostBack(postback: String) {
        super.setPostBack(postback)
    }

    /**
     * Sets categories
     *
     * @param category
     */
    override fun setCategories(category: String) {
        super.setCategories(category)
    }

    /**
     * Sets specific categories
     *
     * @param lockCat
     */
    override fun setSpecificCategories(lockCat: String) {
        super.setSpecificCategories(lockCat)
    }

    /**
     * Sets search by package
     *
     * @param packageName
     */
    override fun setSearchByPackage(packageName: String) {
        super.setSearchByPackage(packageName)
    }

    /**
     * Loads the ad.
     *
     * @param context
     * @param callbacks
     * @param postback
     * @param placementId
     * @param searchKeyword
     */
    @JvmOverloads
    fun load(
        context: Context,
        callbacks: AdCallbacks? = null,
        postback: String? = "",
        placementId: String = "",
        searchKeyword: String = "",
    ) {
        // Forwards all arguments unchanged. @JvmOverloads lets Java callers leave out trailing
        // parameters: load(context, callbacks) passes the empty-string defaults for postback,
        // placementId and searchKeyword.
        super.loadAds(context, callbacks, postback, placementId, searchKeyword)
    }

    /**
     * Gets ecpm by using search keyword
     *
     * @param onECPMLoaded
     * @param searchKeyword
     */
    override fun getECPM(onECPMLoaded: OnECPMLoaded, searchKeyword: String) {
        super.getECPM(onECPMLoaded, searchKeyword)
    }

    /**
     * Sets inside recycler view
     */
    override fun setIsInRecyclerView() {
        super.setIsInRecyclerView()
    }
}
