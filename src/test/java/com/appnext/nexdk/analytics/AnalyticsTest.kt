/*
 * Tests the page-event analytics path. The page's JavaScript bridge is taken from a loaded
 * medium-rectangle banner, and events are reported through it across SDK restarts. The cases check
 * which events are stored in the Room database, which are flushed, how they are counted, and which
 * placement each is sent with. Each run tags its events with a nanoTime stamp, so events logged by
 * earlier runs are ignored.
 */
package com.appnext.nexdk.analytics

import android.app.Activity
import com.appnext.SdkTest
import com.appnext.adunits.banner.BannerSize
import com.appnext.adunits.banner.BannerView
import com.appnext.nexdk.analytics.cache.roomdatabase.AnalyticsDatabase
import com.appnext.nexdk.analytics.cache.utils.DBFlusher
import com.appnext.nexdk.presentation.ui.jsinterface.WebAppInterface
import com.appnext.nexdk.presentation.ui.views.CustomWebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

class AnalyticsTest : SdkTest() {

    /** The page's bridge in a banner loaded on [placement], whose config then holds. */
    private fun bridgeOf(placement: String): WebAppInterface {
        val banner = BannerView(context).apply { setPlacementId(placement); setSize(BannerSize.MEDIUM_RECTANGLE) }
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(banner)
        banner.load(context, Heard())
        idleUntil { banner.childCount == 1 }
        // This is the object the web view registered under the AndroidInterface name; the case
        // calls it directly rather than through page script.
        return shadowOf((banner.getChildAt(0) as CustomWebView).webView).getJavascriptInterface("AndroidInterface") as WebAppInterface
    }

    /**
     * The DAO and flush calls are suspend functions; this runs them on the IO dispatcher and
     * blocks the test thread until they return.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    @Test
    fun storesCountsSendsAndDeletesPageEvents() {
        val tag = "ev${System.nanoTime()}"
        val sent = { backend.received("/adminservice.asmx/analytics").filter { it["events"].orEmpty().startsWith(tag) } }
        val dao = AnalyticsDatabase.getDatabase(context)!!.analyticsEventDao()
        val bridge = bridgeOf("placement-analytics")
        restartSdk(initialize = false)
        // This is reported while the SDK is not initialized, and the final list has no early
        // event, so it is neither stored nor sent.
        bridge.reportTechnical("$tag-early", "no", "view")

        // The socket closes inside use, so nothing listens on that port. The flush cannot deliver,
        // and the event stays stored. The assertion message reads flushDB's true result as a
        // failed send.
        restartSdk(backendUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
        bridge.reportTechnical("$tag-kept", "yes", "click")
        idleUntil { io { dao.getAll() }.isNotEmpty() }
        assertTrue("a send failed", io { DBFlusher.flushDB(context) })
        assertEquals(1, io { dao.getAll() }.size)

        restartSdk() // knows no current ad, hence no placement, until one loads
        loadOffers("placement-main")
        // The off event is missing from the final list and the wait below needs the database to be
        // empty, so this event is neither sent nor left stored.
        bridge.reportTechnical("$tag-off", "no", "view")
        loadOffers("placement-analytics")
        bridge.reportProduct("$tag-next", "ok", "tap")
        // Both conditions together mean the kept event from earlier went out as well, and nothing
        // is left to flush.
        idleUntil { sent().size >= 2 && io { dao.getAll() }.isEmpty() }
        val fields = listOf("events", "answer", "action", "event_counter", "did", "pid", "tidModule", "placementId")
        // event_counter goes 1 then 2 across the two sent events. kept has an empty placementId
        // because no ad had loaded when it was reported; next carries the placement loaded just
        // before it.
        assertEquals(listOf(
            listOf("$tag-kept", "yes", "click", "1", "00000000-0000-0000-0000-000000000000", context.packageName, "MediumRectangle", ""),
            listOf("$tag-next", "ok", "tap", "2", "00000000-0000-0000-0000-000000000000", context.packageName, "MediumRectangle", "placement-analytics"),
        ), sent().map { event -> fields.map { event[it] } })
    }
}
