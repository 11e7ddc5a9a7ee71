package com.appnext.nexdk

import com.appnext.SdkTest
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AppnextSDKTest : SdkTest() {

    @Test
    fun startsAndKeepsConsent() {
        val sdk = AppnextSDK.getInstance()
        assertTrue(sdk.isInitialized())
        assertTrue(sdk.hasConsent())

        sdk.setConsent(false)

        assertFalse(sdk.hasConsent())
    }
}
