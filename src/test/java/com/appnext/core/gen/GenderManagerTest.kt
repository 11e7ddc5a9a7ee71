package com.appnext.core.gen

import android.content.pm.PackageInfo
import com.appnext.SdkTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class GenderManagerTest : SdkTest() {

    @Test
    fun offersRequestCarriesGenderParamsOnlyWhenEnabled() {
        listOf("com.stub.gamma", "com.stub.omega", "com.stub.kappa", "com.stub.delta", "com.host.other").forEach {
            shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = it })
        }
        val requested = backend.received("/OfferSdkApi.aspx").size
        val fetched = backend.received("/gender.csv").size
        // Each load saves its config; the next request follows it: dlEnable on, then off.
        listOf("placement-gender", "placement-main", "placement-none").forEach { loadOffers(it) }
        val (_, enabled, disabled) = backend.received("/OfferSdkApi.aspx").drop(requested)

        // The table marks gamma, omega, kappa m and delta f; its categories Games twice, Sports, Social.
        assertEquals(listOf("3", "1", "4"), listOf(enabled["gms"], enabled["gfs"], enabled["g_cnt"]))
        assertEquals("Games", enabled["mcn"]!!.split(",").also { assertEquals(2, it.size) }.first())
        assertFalse(listOf("gms", "gfs", "g_cnt", "mcn").any { it in disabled })

        // The table is kept until it is scoreRefreshTimeMin minutes old.
        val url = backend.baseUrl + "gender.csv"
        GenderManager.getGenderParams(context, true, 20160, 2, url)
        assertEquals(1, backend.received("/gender.csv").size - fetched)
        GenderManager.getGenderParams(context, true, 0, 2, url)
        assertEquals(2, backend.received("/gender.csv").size - fetched)
    }
}
