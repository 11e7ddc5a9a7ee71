/*
 * Tests crash reporting to the admin endpoint. Reports sent through the extension and through the
 * plain function both arrive after initialize, while one sent before initialize never does.
 * CrashReportAction sends a JSON payload with the device ID, the call name, the exception text and
 * the SDK version.
 */
package com.appnext.nexdk

import com.appnext.SdkTest
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.data.repository.sendReport
import com.appnext.nexdk.utils.CrashReportAction
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class CrashReportTest : SdkTest() {
    private val path = "/AdminService.asmx/ex"
    private val zeroId = "00000000-0000-0000-0000-000000000000"

    /**
     * The trailing comma keeps one call name from matching another that merely starts with it.
     */
    private fun reportsOf(apiCall: String) = backend.received(path).mapNotNull { it["data"] }.filter { "$apiCall," in it }

    @Test
    fun sendsReportsOnlyOnceInitialized() {
        restartSdk(initialize = false)
        runBlocking { CrashReport(apiCall = "beforeInit", exception = "boom").sendReport() }
        AppnextSDK.getInstance().initialize(context)
        runBlocking {
            CrashReport(apiCall = "asExtension", exception = "boom").sendReport()
            sendReport(CrashReport(apiCall = "asFunction", exception = "bang"))
        }

        assertEquals(emptyList<String>(), reportsOf("beforeInit"))
        // Keys and values in this data string are unquoted, so it is compared as text; the
        // CrashReportAction case below parses its payload as a JSON object instead.
        assertEquals(listOf("{did: $zeroId,api_Call: asExtension,ex: boom,ver: 3.0.0.14}"), reportsOf("asExtension"))
        assertEquals(listOf("{did: $zeroId,api_Call: asFunction,ex: bang,ver: 3.0.0.14}"), reportsOf("asFunction"))
    }

    @Test
    fun crashReportActionSendsItsData() {
        CrashReportAction(context, "actionCall", "failed").report()

        // report returns before the request is logged, so the case waits for the logged request
        // before parsing it.
        idleUntil { backend.received(path).any { "actionCall" in it["data"].orEmpty() } }
        val data = JSONObject(backend.received(path).last { "actionCall" in it["data"].orEmpty() }["data"]!!)
        assertEquals(mapOf("did" to zeroId, "api_Call" to "actionCall", "ex" to "failed", "ver" to "3.0.0.14"),
            data.keys().asSequence().associateWith { data.getString(it) })
    }
}
