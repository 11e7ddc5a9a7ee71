/*
 * Tests native ad loading. A helper loads through a callback that puts either the returned apps or
 * the error message into one list, then waits until the list holds something. The cases check the
 * install filter and its order, the result cap, reuse of a stored placement, and the no-ads error.
 */
package com.appnext.adunits

import android.content.pm.PackageInfo
import com.appnext.adunits.nativeads.NativeAd
import com.appnext.core.AppnextError
import com.appnext.nexdk.callbacks.NativeAdCallback
import com.appnext.nexdk.domain.model.AppnextNativeApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NativeAdTest : AdUnitTest() {

    /**
     * Both outcomes land in one untyped list, so callers pick what they need by type: app objects
     * mean success, and a plain string is an error message.
     */
    private fun load(nativeAd: NativeAd, placementId: String): List<Any> {
        val heard = ArrayList<Any>()
        nativeAd.loadAds(context, placementId, object : NativeAdCallback {
            override fun onNativeAdsReceivedSuccessful(apps: List<AppnextNativeApp>) { heard.addAll(apps) }
            override fun onNativeAdsReceivedError(error: AppnextError) { heard.add(error.errorMessage) }
        })
        // Success adds all apps in one call, so the list is complete as soon as it is non-empty.
        // An empty success list adds nothing, so such a load would keep the wait going until its
        // limit.
        idleUntil { heard.isNotEmpty() }
        return heard
    }

    @Test
    fun givesTheAppsThatPassTheFilterUpToTheMaximum() {
        // "existing" apps count only when installed, and never the host itself.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.stub.gamma" })
        // filterIsInstance drops any error string, so a failed load shows up as an empty list in
        // the next assertion rather than as a cast failure.
        val apps = load(NativeAd(), "placement-main").filterIsInstance<AppnextNativeApp>()
        assertEquals(listOf("com.stub.alpha", "com.stub.beta", "com.stub.gamma"), apps.map { it.androidPackage })
        assertEquals("Stub Alpha", apps[0].title)

        // The same placement gave three apps above; with the cap at 2 it must give exactly two.
        val limited = NativeAd().apply { setMaxResults(2) }
        assertEquals(2, load(limited, "placement-main").size)

        // An empty placement argument keeps the one set before, for the load and the filter alike.
        val stored = NativeAd().apply { setPlacementId("placement-main") }
        // The expected list comes from the first load, so the stored placement must yield the same
        // filtered apps in the same order.
        assertEquals(apps.map { it.androidPackage }, load(stored, "").map { (it as AppnextNativeApp).androidPackage })
    }

    @Test
    fun reportsAnErrorWhenThePlacementHasNoAds() {
        // An unknown placement gives no apps, only the callback's error message, which is the
        // list's single entry.
        assertEquals(listOf("No Ads"), load(NativeAd(), "placement-none"))
    }
}
