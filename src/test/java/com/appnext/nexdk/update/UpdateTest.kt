/*
 * Tests the web page update flow. An offers load saves update info pointing at a zip, and a
 * re-initialized SDK downloads it and unpacks it under files/www by version. The web view then
 * loads that copy. Other cases check the version comparison in Checker, the refusal of a checksum
 * mismatch and of a zip entry that escapes its folder, and that a changed recorded SDK version
 * wipes cached ads, the repository cache and the downloaded page version while leaving consent as
 * it was.
 */
package com.appnext.nexdk.update

import android.app.Activity
import android.content.Context
import com.appnext.SdkTest
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.data.network.adunits.suggestedappswider.models.SuggestAppsConfigResponse
import com.appnext.nexdk.data.network.adunits.suggestedappswider.models.UpdateInfo
import com.appnext.nexdk.presentation.ui.views.CustomWebView
import com.appnext.nexdk.utils.Constants
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.AdBackendStandIn.Companion.ZIP_VERSION as VERSION

class UpdateTest : SdkTest() {
    private val analyticsPath = "/adminservice.asmx/analytics"
    /**
     * These are getters, so each use builds a fresh ZipVersionManager or File and reads the
     * current state after restarts.
     */
    private val versions get() = ZipVersionManager(context)
    private val www get() = File(context.filesDir, "www")

    /**
     * Writes the config directly, with analytics reporting on, replacing the update info that the
     * last offers load saved.
     */
    private fun saveUpdateInfo(info: UpdateInfo) = AppnextSDK.getInstance().sdkRepository
        .saveConfigData(SuggestAppsConfigResponse(shouldReportAnalytics = true, updateInfo = info))

    /**
     * checkForUpdate suspends; runBlocking makes it synchronous for the assertions.
     */
    private fun shouldUpdate() = runBlocking { Checker(context).checkForUpdate() }.shouldUpdate

    @Test
    fun nextInitializeDownloadsThePageAndTheWebViewLoadsIt() {
        loadOffers("placement-main") // saves the config's update_info
        startSdk() // a fresh SDK instance, initialized again: its preparation runs the update
        idleUntil { versions.lastDownloadedZipVersion == VERSION }
        // The unpacked index.html must match the page folder's file as text, showing the zip was
        // extracted under its version.
        assertEquals(File("stubs/page/index.html").readText(), File(www, "$VERSION/index.html").readText())

        val view = CustomWebView(context, callbacks = null)
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
        view.startLoadingUrl()
        idleUntil { shadowOf(view.webView).lastLoadedUrl != null }
        // The view loads the downloaded copy under files/www, not the bundled page.
        assertEquals("file://${www.path}/$VERSION/index.html", shadowOf(view.webView).lastLoadedUrl)

        // Only a version above both the last downloaded one and 1.0.79 is fetched.
        assertFalse(shouldUpdate())
        versions.lastDownloadedZipVersion = "1.0.5"
        saveUpdateInfo(UpdateInfo("1.0.79", "", backend.baseUrl + "www.zip"))
        assertFalse(shouldUpdate())
        saveUpdateInfo(UpdateInfo("1.0.79.1", "", backend.baseUrl + "www.zip"))
        assertTrue(shouldUpdate())
    }

    @Test
    fun badZipsAreRefused() {
        saveUpdateInfo(UpdateInfo("1.0.81", "0".repeat(32), backend.baseUrl + "www.zip"))
        val reported = backend.received(analyticsPath).size
        UpdateManager(context).checkAndUpdate()
        // Both the checksum and the failed download are reported; nothing is extracted or recorded.
        idleUntil { backend.received(analyticsPath).drop(reported).map { it["events"] }
            .containsAll(listOf("invalid_checksum", "zip_download_failure")) }
        assertFalse(www.exists())
        assertEquals(ZipVersionManager.HARD_CODED_VERSION, versions.lastDownloadedZipVersion)

        // A hand-built zip with one plain entry and one entry whose path climbs out of the target
        // folder.
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                listOf("index.html", "../outside.html").forEach { zip.putNextEntry(ZipEntry(it)); zip.write(1) }
            }
        }.toByteArray()
        // A separate loopback server on any free port serves these bytes, so the shared zip used
        // by other cases is untouched.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex -> ex.sendResponseHeaders(200, zip.size.toLong()); ex.responseBody.use { it.write(zip) } }
            start()
        }
        // The md5 is computed from these exact bytes, so the checksum check passes and the refusal
        // comes from unzipping.
        val md5 = MessageDigest.getInstance("MD5").digest(zip).joinToString("") { "%02x".format(it) }
        // finally stops the server whether or not the download failed.
        val error = try {
            runCatching { runBlocking {
                WebAppDownload(context).downloadAndExtract("http://127.0.0.1:${server.address.port}/p.zip", "1.0.82", context, md5)
            } }.exceptionOrNull()
        } finally { server.stop(0) }
        assertEquals("UNZIP FAILED.", error?.message)
        // Extracted under www/1.0.82, the entry ../outside.html would land at www/outside.html,
        // which is the file checked here.
        assertFalse(File(www, "outside.html").exists())
    }

    @Test
    fun newSdkVersionClearsTheCaches() {
        // Consent is switched off first so the end can check that the cache wipe leaves it
        // unchanged.
        AppnextSDK.getInstance().setConsent(false)
        val adData = context.getSharedPreferences(Constants.SDK_PREFS, Context.MODE_PRIVATE)
        val repositoryCache = context.getSharedPreferences("sharedPrefsCache", Context.MODE_PRIVATE)
        val zipPrefs = context.getSharedPreferences("zip_version_prefs", Context.MODE_PRIVATE)
        // Three recorded versions: the running one, an older one, and none. Only the running one
        // keeps the caches.
        for (recorded in listOf("3.0.0.14", "3.0.0.13", null)) {
            loadOffers("placement-main")
            versions.lastDownloadedZipVersion = VERSION
            // commit writes synchronously, so the recorded version is in place before startSdk
            // runs.
            zipPrefs.edit().putString("key_sdk_version", recorded).commit()
            startSdk() // initialized again: preparation runs checkIfNewSDK
            val kept = recorded == "3.0.0.14"
            // Cached ad data sits under keys starting with apps_; they remain only when the
            // recorded version was unchanged.
            assertEquals(kept, adData.all.keys.any { it.startsWith("apps_") })
            assertEquals(kept, repositoryCache.all.isNotEmpty())
            assertEquals(if (kept) VERSION else ZipVersionManager.HARD_CODED_VERSION, versions.lastDownloadedZipVersion)
            // Each restart records the running SDK version, whatever was stored before.
            assertEquals("3.0.0.14", zipPrefs.getString("key_sdk_version", ""))
        }
        assertFalse(AppnextSDK.getInstance().hasConsent())
    }
}
