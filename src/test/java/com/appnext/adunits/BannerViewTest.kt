package com.appnext.adunits

import android.app.Activity
import com.appnext.SdkTest
import com.appnext.adunits.banner.BannerSize
import com.appnext.adunits.banner.BannerView
import com.appnext.core.AppnextError
import com.appnext.nexdk.callbacks.AdCallbacks
import com.appnext.nexdk.domain.model.AdUnitType
import com.appnext.nexdk.presentation.ui.views.CustomWebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class BannerViewTest : SdkTest() {

    @Test
    fun loadsOffersAndShowsTheAdPage() {
        val banner = BannerView(context).apply {
            setPlacementId("placement-main")
            setSize(BannerSize.MEDIUM_RECTANGLE)
        }
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(banner)
        val events = mutableListOf<String>()
        banner.load(context, object : AdCallbacks {
            override fun onAdsLoadedSuccessfully() { events += "loaded" }
            override fun onAdsLoadedError(error: AppnextError) { events += error.errorMessage }
            override fun onViewLoadedSuccessfully() {}
            override fun onViewError(error: AppnextError) {}
            override fun onAdImpressionReceived(packageName: String) {}
            override fun onAdClicked(packageName: String) {}
        })

        idleUntil { events.isNotEmpty() && banner.childCount == 1 }
        assertEquals(listOf("loaded"), events)
        val webView = banner.getChildAt(0) as CustomWebView
        assertEquals(AdUnitType.MediumRectangle, webView.adUnitType)
        idleUntil { shadowOf(webView.webView).lastLoadedUrl != null }
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView.webView).lastLoadedUrl)
    }
}
