/*
 * Tests SDK start-up state. Consent starts granted, can be switched off, and is still off after a
 * restart. Without consent, or before initialize, getGAID answers zeroId and leaves gaid null. The
 * second case checks that zeroId is what an offers request carries as did once the SDK is
 * initialized.
 */
package com.appnext.nexdk

import com.appnext.SdkTest
import com.appnext.adunits.banner.BannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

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
        restartSdk()
        assertFalse("consent is stored", AppnextSDK.getInstance().hasConsent())
    }

    @Test
    fun answersTheZeroAdvertisingIdAndSendsItWithOffers() {
        restartSdk(initialize = false)
        assertEquals(zeroId, AppnextSDK.getInstance().getGAID(context))
        assertNull("no lookup before initialize", AppnextSDK.getInstance().gaid)
        AppnextSDK.getInstance().initialize(context)

        val heard = Heard()
        BannerView(context).apply { setPlacementId("placement-did") }.load(context, heard)

        idleUntil { heard.events.isNotEmpty() }
        assertEquals(listOf("No Ads"), heard.events)
        // The id filter picks this case's request, even when requests from other placements were
        // logged earlier.
        assertEquals(zeroId, backend.received("/OfferSdkApi.aspx").last { it["id"] == "placement-did" }["did"])
        assertEquals("Play services missing", zeroId, AppnextSDK.getInstance().gaid)
    }
}
