/*
 * Tests the banner's load path through the adapter. One lazily built banner on placement-main is
 * loaded repeatedly through a helper that returns its callback events. The cases check the bns
 * report of filtered apps, cache reuse for identical requests, postback storage, and the no-ads
 * and offline errors.
 */
package com.appnext.nexdk.adapter

import com.appnext.adunits.AdUnitTest
import com.appnext.adunits.banner.BannerView
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.domain.model.AdUnitType
import org.junit.Assert.assertEquals
import org.junit.Test

class NexDKAdapterTest : AdUnitTest() {
    /**
     * lazy keeps one banner per case, so setters called on it carry over to its later loads within
     * that case.
     */
    private val banner by lazy { BannerView(activity).apply { setPlacementId("placement-main") } }

    private fun load(postback: String = ""): List<String> {
        val heard = Heard()
        banner.load(activity, heard, postback)
        idleUntil { heard.events.isNotEmpty() }
        return heard.events
    }

    /**
     * Counting logged offers requests tells a cached answer (count unchanged) from a network fetch
     * (count plus one).
     */
    private fun offerRequests() = backend.received("/OfferSdkApi.aspx").size

    @Test
    fun reportsTheFilteredOutAppsToBnsWithTheAdvertisingId() {
        val before = backend.received("/AdminService.asmx/bns").size
        load()
        // The bns report can arrive after the load callback, so this waits for one more request
        // than the count taken before the load.
        val bns = backend.awaitReceived("/AdminService.asmx/bns", before + 1).last()
        assertEquals("00000000-0000-0000-0000-000000000000", bns["aid"])
        assertEquals("b-gamma,b-delta", bns["bids"])
    }

    @Test
    fun servesTheSameRequestFromTheCacheAndOtherParametersFromTheNetwork() {
        val before = offerRequests()
        assertEquals(listOf("loaded"), load())
        assertEquals(listOf("loaded"), load())
        assertEquals(before + 1, offerRequests())

        banner.setCategories("Games")
        assertEquals(listOf("loaded"), load())
        assertEquals(before + 2, offerRequests())
        assertEquals("Games", backend.received("/OfferSdkApi.aspx").last()["cat"])
    }

    @Test
    fun storesThePostbackOnlyWhenGiven() {
        val repository = AppnextSDK.getInstance().sdkRepository
        load("https://host.example/pb?x=1")
        // The stored postback is the URL-encoded form of the one passed to load.
        assertEquals("https%3A%2F%2Fhost.example%2Fpb%3Fx%3D1", repository.getPostback(AdUnitType.SmallBanner, "placement-main"))

        // After setPostBack with an empty string, the stored value reads empty.
        banner.setPostBack("")
        load()
        assertEquals("", repository.getPostback(AdUnitType.SmallBanner, "placement-main"))
    }

    @Test
    fun reportsNoAdsAndConnectionErrors() {
        // This uses a separate banner, with the placement passed as load's fourth argument, so the
        // shared banner is left untouched.
        assertEquals(listOf("No Ads"), Heard().also { BannerView(activity).load(activity, it, "", "placement-none"); idleUntil { it.events.isNotEmpty() } }.events)
        setOnline(false)
        assertEquals(listOf("Connection Error"), load())
    }
}
