/*
 * Tests the JavaScript bridges that pages in the SDK's web views call. A helper puts an ad unit in
 * an activity, loads it, and returns its single CustomWebView child once a URL has loaded. Each
 * case then calls the registered interface objects directly. The cases cover the data handed to
 * the page, the per-placement web cache, page state reaching the view and releasing the load lock,
 * host callbacks from the suggested-apps object, and link handling. Link handling includes the
 * hidden web view, which follows click redirects and falls back to the store.
 */
package com.appnext.nexdk.presentation

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.appnext.SdkTest
import com.appnext.adunits.banner.BannerSize
import com.appnext.adunits.banner.BannerView
import com.appnext.adunits.suggestedbanner.SugegstedBannerView
import com.appnext.core.ECPM
import com.appnext.core.LockManagerMulti
import com.appnext.nexdk.R
import com.appnext.nexdk.callbacks.OnECPMLoaded
import com.appnext.nexdk.presentation.ui.jsinterface.WebAppInterface
import com.appnext.nexdk.presentation.ui.views.CustomWebView
import com.appnext.nexdk.update.ZipVersionManager
import com.appnext.nexdk.utils.openApp
import com.appnext.suggestedappswider.SuggestedAppWebAppInterface
import com.google.gson.JsonParser
import kotlinx.coroutines.sync.Mutex
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class WebBridgeTest : SdkTest() {

    /**
     * One recorder serves every load in a case; the suggested-apps case clears it first so that
     * events from the load itself do not count.
     */
    private val callbacks = Heard()

    /** Loads the ad unit in an activity and returns the web view the load built. */
    private fun showPage(unit: FrameLayout, load: () -> Unit): CustomWebView {
        // The unit is placed in a set-up activity before load, so the web view the load builds is
        // attached to a window.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(unit)
        load()
        idleUntil { unit.childCount == 1 }
        // Waiting for a loaded URL means callers start from a web view whose page load has already
        // begun.
        return (unit.getChildAt(0) as CustomWebView).also { view ->
            idleUntil { shadowOf(view.webView).lastLoadedUrl != null }
        }
    }

    /**
     * Every banner here is a medium rectangle, which is why the page reports MediumRectangle as
     * its ad unit. The setup block runs after the size is set, so it can change anything set
     * before it.
     */
    private fun banner(placement: String = "placement-main", postback: String = "", setup: BannerView.() -> Unit = {}) =
        BannerView(context).apply { setSize(BannerSize.MEDIUM_RECTANGLE); setup() }.let { b ->
            b to showPage(b) { b.load(context, callbacks, postback, placement) }
        }

    /**
     * Reads the object registered under the AndroidInterface name, through the Robolectric shadow
     * of the inner WebView.
     */
    private val CustomWebView.bridge get() = shadowOf(webView).getJavascriptInterface("AndroidInterface") as WebAppInterface

    /**
     * Each call takes the next started activity off the shadow's queue, so null means nothing else
     * was started since the last check.
     */
    private fun nextStarted(): Intent? = shadowOf(context).nextStartedActivity

    @Test
    fun pageDataComesFromTheStoredOffersAndTheDevice() {
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.stub.gamma" })
        // The postback "pb 1" checks encoding: the space comes back as + in the page data.
        val (_, view) = banner(postback = "pb 1") { setSmartBanner(true) }
        val bridge = view.bridge

        val data = JsonParser.parseString(bridge.getData()).asJsonObject
        // original is the offers JSON as stored, so it still lists all four apps, including the
        // one the install filter treats differently.
        val original = data["original"].asString
        assertEquals(bridge.getOriginalJson(), original)
        assertEquals(listOf("com.stub.alpha", "com.stub.beta", "com.stub.gamma", "com.stub.delta"),
            JsonParser.parseString(original).asJsonObject["apps"].asJsonArray.map { it.asJsonObject["androidPackage"].asString })
        // "existing" gamma is installed and goes to the page; "existing" delta is not, so the page skips it.
        assertEquals("[\"com.stub.delta\"]", data["installed"].asString)
        assertEquals(data["installed"].asString, bridge.getInstalledPackages())
        assertTrue(data["isSmartBanner"].asBoolean)
        assertEquals("MediumRectangle", data["adUnit"].asString)
        assertEquals("MediumRectangle", bridge.getAdUnit())
        // uid joins the placement and the auid with an underscore: placement-main, then _, then
        // 1022.
        assertEquals("1022", data["auid"].asString)
        assertEquals("placement-main_1022", data["uid"].asString)
        assertEquals("pb+1", data["postback"].asString)

        assertFalse(bridge.darkTheme())
        // setQualifiers changes the configuration between the two calls, so darkTheme has to read
        // the night mode at each call.
        RuntimeEnvironment.setQualifiers("+night")
        assertTrue(bridge.darkTheme())
    }

    @Test
    fun webCacheHoldsTheNextAppUntilTheNextFetchOfThatPlacementAndAuid() {
        val (banner, view) = banner()
        val bridge = view.bridge
        // The page's uid is the web cache key for this placement and AUID. The second key has the
        // same placement but another AUID, which checks that clearing stays narrow.
        val uid = JsonParser.parseString(bridge.getData()).asJsonObject["uid"].asString
        bridge.setWebCache(uid, "1")
        bridge.setWebCache("placement-main_1002", "5")
        assertEquals("1", bridge.getWebCache(uid))

        // getECPM answers through a callback. An error is turned into "error:" plus its message,
        // so a failed call still ends the wait and shows up in the assertion.
        fun nextBannerId(): String {
            var result = ""
            banner.getECPM(object : OnECPMLoaded {
                override fun ecpm(ecpm: ECPM) { result = ecpm.bannerId }
                override fun error(error: String) { result = "error:$error" }
            }, "")
            idleUntil { result.isNotEmpty() }
            return result
        }
        // A cached offers answer keeps the page's index: the second app is next.
        assertEquals("b-beta", nextBannerId())
        // Other parameters make a new offers fetch for the same placement and AUID, which clears its keys only.
        banner.setCategories("Games")
        // The fresh fetch starts from the first app again.
        assertEquals("b-alpha", nextBannerId())
        assertEquals("", bridge.getWebCache(uid))
        assertEquals("5", bridge.getWebCache("placement-main_1002"))
    }

    @Test
    fun pageStateReachesTheViewAndFreesItsLock() {
        // Setting the last downloaded version makes the view load the page from the files kept
        // under that version, as the URL check shows.
        ZipVersionManager(context).lastDownloadedZipVersion = "1.0.80"
        val unit = SugegstedBannerView(context)
        val view = showPage(unit) { unit.load(context, callbacks, "", "placement-analytics") }
        assertEquals("file://${context.filesDir.path}/www/1.0.80/index.html", shadowOf(view.webView).lastLoadedUrl)
        val lockKey = "placement-analytics_SuggestedAppsBanner"
        // Reflection reads LockManagerMulti's private static locks map, hence get(null). Its key
        // joins the placement and the ad unit name with an underscore.
        val locks = LockManagerMulti::class.java.getDeclaredField("locks").apply { isAccessible = true }.get(null) as Map<*, *>
        // The lock taken by load is still held until the page reports its result.
        assertTrue((locks[lockKey] as Mutex).isLocked)
        val bridge = view.bridge

        bridge.loadSuccess(true)
        idleUntil { !(locks[lockKey] as Mutex).isLocked }
        // A successful page load promotes the downloaded version to the last working one.
        assertEquals("1.0.80", ZipVersionManager(context).lastWorkingZipVersion)

        // The view stays invisible until the page reports that it rendered.
        assertEquals(View.INVISIBLE, view.visibility)
        bridge.onViewRendered("rendered")
        idleUntil { view.visibility == View.VISIBLE }
        bridge.setLayoutCorners(1, 2, 3, 4)
        // Each of the four radii becomes an x and y pair, so 1, 2, 3, 4 gives eight floats.
        assertArrayEquals(floatArrayOf(1f, 1f, 2f, 2f, 3f, 3f, 4f, 4f), view.cornerRadius, 0f)
        bridge.setLayoutId("grid")
        assertEquals("grid", view.layoutId)

        // A failed load is reported as an analytics event; the wait ends only once that event is
        // logged.
        bridge.loadSuccess(false)
        idleUntil { backend.received("/adminservice.asmx/analytics").any { it["events"] == "ad_webview_rendering_failure" } }
    }

    @Test
    fun suggestedAppsObjectReachesTheHostCallbacks() {
        val (_, view) = banner()
        // A second interface, registered as SuggestedApps, passes the page's view events on to the
        // callbacks given at load.
        val suggested = shadowOf(view.webView).getJavascriptInterface("SuggestedApps") as SuggestedAppWebAppInterface
        callbacks.events.clear()
        suggested.onViewLoadedSuccessfully()
        suggested.onAdImpressionReceived("com.stub.alpha")
        suggested.onAdClicked("com.stub.beta")
        suggested.onViewError("no apps")
        // The recorder writes each call as a short string, so this checks the order and the
        // arguments of all four calls at once.
        assertEquals(listOf("viewLoaded", "impression com.stub.alpha", "clicked com.stub.beta", "viewError no apps"), callbacks.events)
    }

    @Test
    fun pageOpensLinksAndFollowsRedirectsInTheHiddenWebView() {
        val (_, view) = banner()
        val bridge = view.bridge
        bridge.openInBrowser("https://example.test/page")
        nextStarted()!!.let { assertEquals(Intent.ACTION_VIEW to "https://example.test/page", it.action to it.dataString) }
        // Play services answer SERVICE_INVALID here, so the deep link opens nothing.
        bridge.openDeepLink("market://details?id=com.stub.alpha")
        assertNull(nextStarted())
        // An app that isn't installed has no launch intent: nothing opens.
        openApp(context, "com.stub.alpha")
        assertNull(nextStarted())
        // get sends the request from the SDK side; the logged bid parameter confirms that it
        // arrived.
        bridge.get("${backend.baseUrl}pixel?bid=page-get&q=")
        assertTrue(backend.awaitReceived("/pixel").any { it["bid"] == "page-get" })

        // The hidden web view sits inside the CustomWebView and receives the click URLs it must
        // resolve.
        val hidden = view.findViewById<WebView>(R.id.hidden_webView)
        val clickUrl = "${backend.baseUrl}click?bid=b-alpha&q="
        // Each openInWebView call installs a new client on the hidden view. The helper waits for
        // that client and for the click URL to load before returning the client. goal is passed as
        // given, here "new" or "existing".
        fun open(goal: String = "new"): WebViewClient {
            val before = shadowOf(hidden).webViewClient
            bridge.openInWebView(clickUrl, "com.stub.alpha", goal)
            idleUntil { shadowOf(hidden).webViewClient !== before && shadowOf(hidden).lastLoadedUrl == clickUrl }
            return shadowOf(hidden).webViewClient
        }
        // Advances the main looper's clock, so posted timeouts fire without any real waiting.
        fun wait(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

        var client = open()
        // An ordinary https redirect is not overridden: false lets the hidden view load it, as the
        // next check shows.
        assertFalse(client.shouldOverrideUrlLoading(hidden, request("https://track.example/next")))
        assertEquals("https://track.example/next", shadowOf(hidden).lastLoadedUrl)
        val store = "https://play.google.com/store/apps/details?id=com.stub.alpha"
        // Reaching the store URL starts an activity for it, which resolves the click.
        client.shouldOverrideUrlLoading(hidden, request(store))
        assertEquals(store, nextStarted()!!.dataString)
        // Nine seconds pass the eight-second resolve timeout, yet nothing more starts, because the
        // click was already resolved.
        wait(9)
        assertNull(nextStarted())

        client = open("existing")
        // With goal "existing", a custom-scheme link is overridden (true) and started as an
        // activity with that URI.
        assertTrue(client.shouldOverrideUrlLoading(hidden, request("stubapp://open")))
        assertEquals("stubapp://open", nextStarted()!!.dataString)
        wait(9)
        assertNull(nextStarted())
        // An intent link opens only what a browser's link may open.
        assertTrue(open("existing").shouldOverrideUrlLoading(hidden, request("intent://details?id=com.stub.alpha#Intent;scheme=market;end")))
        nextStarted()!!.let { assertEquals("market://details?id=com.stub.alpha", it.dataString); assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE)) }

        // With no answer, resolve_timeout (8 s) falls back to the store page.
        open()
        // Seven seconds is under the timeout, so nothing has started yet; two more make nine, past
        // eight, and the store link opens.
        wait(7)
        assertNull(nextStarted())
        wait(2)
        assertEquals("market://details?id=com.stub.alpha", nextStarted()!!.dataString)
        // A load error in the hidden web view opens the store too (urlApp_protection).
        open().onReceivedError(hidden, request(clickUrl, mainFrame = false), null)
        assertEquals("market://details?id=com.stub.alpha", nextStarted()!!.dataString)
    }

    /**
     * Every request built here reports itself as a GET redirect with no gesture. mainFrame false
     * is used for the error case, so that error comes from a sub-resource rather than from the
     * page itself.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
