package com.appnext.adunits

import android.content.pm.PackageInfo
import android.view.ViewGroup
import android.widget.FrameLayout
import com.appnext.adunits.banner.BannerSize
import com.appnext.adunits.banner.BannerView
import com.appnext.adunits.suggestedbanner.SugegstedBannerView
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.R
import com.appnext.nexdk.domain.model.AdUnitType
import com.appnext.nexdk.presentation.ui.views.CustomWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class BannerViewTest : AdUnitTest() {

    /**
     * Waits for the single child, then for its web view to load a URL, and asserts that URL is the
     * asset page before handing the view back for inspection.
     */
    private fun webViewOf(banner: ViewGroup): CustomWebView {
        idleUntil { banner.childCount == 1 }
        return (banner.getChildAt(0) as CustomWebView).also { web ->
            idleUntil { shadowOf(web.webView).lastLoadedUrl != null }
            assertEquals("file:///android_asset/www/index.html", shadowOf(web.webView).lastLoadedUrl)
        }
    }

    @Test
    fun loadsOffersAndShowsTheAdPageAtTheBannersSize() {
        // Size and placement come from XML attributes here, exercising the attribute path instead
        // of the setters.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.bannerSize, "MEDIUM_RECTANGLE")
            .addAttribute(R.attr.placementId, "placement-main")
            .build()
        val banner = BannerView(activity, attrs)
        show(banner)
        val heard = Heard()

        banner.load(activity, heard)

        idleUntil { heard.events.isNotEmpty() }
        assertEquals(listOf("loaded"), heard.events)
        val web = webViewOf(banner)
        val density = activity.resources.displayMetrics.density
        assertEquals(AdUnitType.MediumRectangle, web.adUnitType)
        // MEDIUM_RECTANGLE is 300 by 250 dp; at density 1.5 that is 450 by 375 pixels.
        assertEquals((300 * density).toInt(), web.layoutParams.width)
        assertEquals((250 * density).toInt(), web.layoutParams.height)
        assertEquals("placement-main", web.placementId)
    }

    @Test
    fun suggestedBannerHandsItsTypeIdPlacementAndSmartFlagToTheWebView() {
        val banner = SugegstedBannerView(activity).apply {
            setPlacementId("placement-main")
            setSmartBanner(true)
        }
        show(banner)
        val heard = Heard()

        banner.load(activity, heard)

        val web = webViewOf(banner)
        assertEquals(listOf("loaded"), heard.events)
        assertEquals(AdUnitType.SuggestedAppsBanner, web.adUnitType)
        // The suggested banner carries the SUGGESTED_BANNER size id without any setSize call.
        assertEquals(BannerSize.SUGGESTED_BANNER.id, web.adUnitId)
        assertEquals("placement-main", web.placementId)
        assertTrue(web.isSmartBanner())
        // The suggested banner's web view spans the full width of its parent.
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, web.layoutParams.width)
    }

    @Test
    fun detachingTearsDownExceptInRecyclerViewModeWhereOnlyTheWindowDoes() {
        val banner = BannerView(activity).apply { setPlacementId("placement-main") }
        val recycled = BannerView(activity).apply { setPlacementId("placement-main"); setIsInRecyclerView() }
        // Recycler view mode set through the isInRecyclerView attribute, while recycled uses
        // setIsInRecyclerView.
        val listed = SugegstedBannerView(activity, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.placementId, "placement-main").addAttribute(R.attr.isInRecyclerView, "true").build())
        val parent = FrameLayout(activity).apply { addView(banner); addView(recycled); addView(listed) }
        show(parent)
        banner.load(activity, Heard())
        webViewOf(banner)
        recycled.load(activity, Heard())
        webViewOf(recycled)
        listed.load(activity, Heard())
        webViewOf(listed)

        parent.removeView(banner)
        // A plain banner drops its web view as soon as it leaves the window.
        assertEquals(0, banner.childCount)

        // A recycled row is detached and attached again while scrolling; the window going away ends it.
        for (row in listOf(recycled, listed)) {
            parent.removeView(row)
            parent.addView(row)
            assertEquals(1, row.childCount)
        }
        // Destroying the activity takes the window away, which empties the recycler-mode views
        // too.
        controller.pause().stop().destroy()
        assertEquals(0, recycled.childCount)
        assertEquals(0, listed.childCount)
    }

    @Test
    fun getEcpmGivesThePickedAppOrAnError() {
        val banner = BannerView(activity).apply { setPlacementId("placement-main"); setSize(BannerSize.SMALL_BANNER) }
        val heard = Heard()

        banner.getECPM(heard)
        idleUntil { heard.events.isNotEmpty() }
        assertEquals(expectedEcpm, heard.ecpm)

        // The page stores the next app's index in the web cache; a cached response keeps it.
        AppnextSDK.getInstance().sdkRepository.setWebCache("placement-main_1002", "1")
        banner.getECPM(heard)
        idleUntil { heard.events.size == 2 }
        assertEquals("b-beta", heard.ecpm?.bannerId)

        val empty = SugegstedBannerView(activity).apply { setPlacementId("placement-none") }
        empty.getECPM(heard)
        idleUntil { heard.events.size == 3 }
        // An unknown placement yields the error string rather than an ECPM.
        assertEquals("No Ads", heard.events.last())

        // With the new apps installed and the existing ones not, the filter leaves none.
        for (name in listOf("com.stub.alpha", "com.stub.beta")) {
            shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = name })
        }
        banner.getECPM(heard)
        idleUntil { heard.events.size == 4 }
        assertEquals("No Ads", heard.events.last())
    }
}
