package com.appnext.adunits

import com.appnext.SdkTest
import com.appnext.adunits.nativeads.NativeAd
import com.appnext.core.AppnextError
import com.appnext.nexdk.callbacks.NativeAdCallback
import com.appnext.nexdk.domain.model.AppnextNativeApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NativeAdClicksTest : SdkTest() {

    @Test
    fun impressionsAndClicksFireTheStoredAppsUrlsWithThePostback() {
        var loaded: List<AppnextNativeApp>? = null
        NativeAd().apply { setPostBack("native-pb") }.loadAds(context, "placement-main", object : NativeAdCallback {
            override fun onNativeAdsReceivedSuccessful(apps: List<AppnextNativeApp>) { loaded = apps }
            override fun onNativeAdsReceivedError(error: AppnextError) { loaded = emptyList() }
        })
        idleUntil { loaded != null }
        assertEquals(listOf("b-alpha", "b-beta"), loaded!!.map { it.bannerId })

        NativeAd.sendImpression("b-unknown", "placement-main")
        NativeAd.sendClickAndOpen("b-unknown", "placement-main")
        NativeAd.sendImpression("b-alpha", "placement-main")
        // b-gamma is not in the loaded list yet is still expected at /pixel and /click below.
        NativeAd.sendImpressionList(listOf("b-beta", "b-gamma"), "placement-main")
        // "new" with a market_url goes to the store only when Play services answer SUCCESS (here they don't).
        NativeAd.sendClickAndOpen("b-alpha", "placement-main")
        // "new" without a market_url, and "existing", open the app's URL in a browser.
        NativeAd.sendClickAndOpen("b-beta", "placement-main")
        NativeAd.sendClickAndOpen("b-gamma", "placement-main")

        fun bids(path: String): List<String> {
            val mine = { backend.received(path).filter { it["q"] == "native-pb" } }
            // Waits for three matching requests, then sleeps so that a fourth, such as one for
            // b-unknown, would show up in the sorted list.
            idleUntil { mine().size >= 3 }
            Thread.sleep(300) // room for a stray request
            return mine().map { it["bid"].orEmpty() }.sorted()
        }
        assertEquals(listOf("b-alpha", "b-beta", "b-gamma"), bids("/pixel"))
        assertEquals(listOf("b-alpha", "b-beta", "b-gamma"), bids("/click"))
        // Drains every started activity; only b-beta and b-gamma open, each URL ending with an
        // empty q.
        val opened = generateSequence { shadowOf(context).nextStartedActivity }.map { it.dataString }.sorted().toList()
        assertEquals(listOf("b-beta", "b-gamma").map { "${backend.baseUrl}click?bid=$it&q=" }, opened)
    }
}
