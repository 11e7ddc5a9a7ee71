package com.appnext.nexdk

import android.content.Context
import com.appnext.SdkTest
import com.appnext.adunits.banner.BannerView
import com.appnext.core.AppnextError
import com.appnext.nexdk.callbacks.AdCallbacks
import com.appnext.nexdk.data.network.RetrofitClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Drops the SDK singleton as a new process would, then initializes a new one, its requests going to [backendUrl]. */
internal fun restartSdk(context: Context, initialize: Boolean = true, backendUrl: String? = null) {
    AppnextSDK::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    if (!initialize) return
    val saved = System.getProperty(RetrofitClient.BACKEND_PROPERTY)
    try {
        backendUrl?.let { System.setProperty(RetrofitClient.BACKEND_PROPERTY, it) }
        AppnextSDK.getInstance().initialize(context)
    } finally {
        System.setProperty(RetrofitClient.BACKEND_PROPERTY, saved)
    }
}

/** Load callbacks that record "loaded" or the error message. */
internal fun loadCallbacks(events: MutableList<String>) = object : AdCallbacks {
    override fun onAdsLoadedSuccessfully() { events += "loaded" }
    override fun onAdsLoadedError(error: AppnextError) { events += error.errorMessage }
    override fun onViewLoadedSuccessfully() {}
    override fun onViewError(error: AppnextError) {}
    override fun onAdImpressionReceived(packageName: String) {}
    override fun onAdClicked(packageName: String) {}
}

class AppnextSDKTest : SdkTest() {
    private val zeroId = "00000000-0000-0000-0000-000000000000"

    @Test
    fun startsAndKeepsConsent() {
        val sdk = AppnextSDK.getInstance()
        assertTrue(sdk.isInitialized())
        assertTrue(sdk.hasConsent())

        sdk.setConsent(false)

        assertFalse(sdk.hasConsent())
        assertEquals(zeroId, sdk.getGAID(context))
        assertNull("no lookup without consent", sdk.gaid)
        restartSdk(context)
        assertFalse("consent is stored", AppnextSDK.getInstance().hasConsent())
    }

    @Test
    fun answersTheZeroAdvertisingIdAndSendsItWithOffers() {
        restartSdk(context, initialize = false)
        assertEquals(zeroId, AppnextSDK.getInstance().getGAID(context))
        assertNull("no lookup before initialize", AppnextSDK.getInstance().gaid)
        AppnextSDK.getInstance().initialize(context)

        val events = mutableListOf<String>()
        BannerView(context).apply { setPlacementId("placement-did") }.load(context, loadCallbacks(events))

        idleUntil { events.isNotEmpty() }
        assertEquals(listOf("No Ads"), events)
        assertEquals(zeroId, backend.received("/OfferSdkApi.aspx").last { it["id"] == "placement-did" }["did"])
        assertEquals("Play services missing", zeroId, AppnextSDK.getInstance().gaid)
    }
}
