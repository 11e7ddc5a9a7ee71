/*
 * Tests the wider suggested-apps unit. A static loader fetches a data container whose ecpm is
 * checked. A view given that container then builds one CustomWebView, sized from dp values and
 * loading the bundled page. A second case puts two views with different placement attributes into
 * one layout and checks that each keeps its own.
 */
package com.appnext.adunits

import android.widget.FrameLayout
import com.appnext.core.AppnextError
import com.appnext.nexdk.R
import com.appnext.nexdk.domain.model.AdUnitType
import com.appnext.nexdk.presentation.ui.views.CustomWebView
import com.appnext.suggestedappswider.AppnextSuggestedAppsWiderDataContainer
import com.appnext.suggestedappswider.AppnextSuggestedAppsWiderLoader
import com.appnext.suggestedappswider.AppnextSuggestedAppsWiderLoaderCallbacks
import com.appnext.suggestedappswider.AppnextSuggestedAppsWiderView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SuggestedAppsTest : AdUnitTest() {

    @Test
    fun loaderGivesAContainerWithThePickedAppsEcpmAndTheViewShowsIt() {
        var container: AppnextSuggestedAppsWiderDataContainer? = null
        // The error branch is left empty, so a failed load shows up as the wait below timing out
        // rather than as an assertion.
        AppnextSuggestedAppsWiderLoader.loadAds(activity, "placement-main", null, object : AppnextSuggestedAppsWiderLoaderCallbacks {
            override fun onAdsLoadedSuccessfully(appnextSuggestedAppsWiderDataContainer: AppnextSuggestedAppsWiderDataContainer) {
                container = appnextSuggestedAppsWiderDataContainer
            }
            override fun onAdsLoadedError(error: AppnextError) {}
        })
        idleUntil { container != null }
        assertEquals(expectedEcpm, container!!.ecpm)

        val view = AppnextSuggestedAppsWiderView(activity)
        show(view)
        view.load(container!!, Heard())

        idleUntil { view.childCount == 1 }
        val web = view.getChildAt(0) as CustomWebView
        val density = activity.resources.displayMetrics.density
        assertEquals(AdUnitType.SuggestedApps, web.adUnitType)
        assertEquals("placement-main", web.placementId)
        // Sizes are 300 by 250 dp turned into pixels. At density 1.5, for example, the expected
        // width is (300 * 1.5).toInt() = 450.
        assertEquals((300 * density).toInt(), web.layoutParams.width)
        assertEquals((250 * density).toInt(), web.layoutParams.height)
        // The page load can happen after the child is added, so this waits for the URL instead of
        // reading it once.
        idleUntil { shadowOf(web.webView).lastLoadedUrl == "file:///android_asset/www/index.html" }
    }

    @Test
    fun viewsInOneLayoutKeepTheirOwnPlacements() {
        val placements = listOf("placement-main", "placement-analytics")
        // Each view gets its placement only from the attribute set built here, not from a setter,
        // so this case covers the attribute path.
        val views = placements.map { id ->
            AppnextSuggestedAppsWiderView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.placementId, id).build())
        }
        show(FrameLayout(activity).apply { views.forEach { addView(it) } })
        // A hand-built container carrying only an ecpm is enough here: no loader runs, and both
        // views load from the same object.
        val container = object : AppnextSuggestedAppsWiderDataContainer { override val ecpm = expectedEcpm }
        views.forEach { it.load(container, Heard()) }

        idleUntil(timeoutMs = 3000) { views.all { it.childCount == 1 } }
        // The lists are compared in creation order, so views that swapped placements would fail
        // here.
        assertEquals(placements, views.map { (it.getChildAt(0) as CustomWebView).placementId })
    }
}
