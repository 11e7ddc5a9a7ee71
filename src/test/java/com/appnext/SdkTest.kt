package com.appnext

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.appnext.adunits.nativeads.NativeAd
import com.appnext.core.AppnextError
import com.appnext.core.ECPM
import com.appnext.core.LockManagerMulti
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.analytics.cache.roomdatabase.AnalyticsDatabase
import com.appnext.nexdk.callbacks.AdCallbacks
import com.appnext.nexdk.callbacks.NativeAdCallback
import com.appnext.nexdk.callbacks.OnECPMLoaded
import com.appnext.nexdk.data.network.RetrofitClient
import com.appnext.nexdk.domain.model.AppnextNativeApp
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.AdBackendStandIn
import java.time.Duration

/**
 * Runs each test on a fresh application with the SDK initialized against the backend's stand-in.
 * The SDK keeps its singletons in static fields, which outlive a test: they are cleared first.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    protected lateinit var context: Application
    protected val backend: AdBackendStandIn get() = Backend.server

    @Before
    fun startSdk() {
        backend
        AnalyticsDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.run {
            (get(null) as? AnalyticsDatabase)?.close()
            set(null, null)
        }
        (LockManagerMulti::class.java.getDeclaredField("locks").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        context = RuntimeEnvironment.getApplication()
        setOnline(true)
        restartSdk()
    }

    /**
     * Drops the SDK singleton as a new process would, then initializes a new one (its preparation
     * done), its requests going to [backendUrl].
     */
    protected fun restartSdk(initialize: Boolean = true, backendUrl: String = backend.baseUrl) {
        AppnextSDK::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        if (!initialize) return
        System.setProperty(RetrofitClient.BACKEND_PROPERTY, backendUrl)
        try {
            AppnextSDK.getInstance().initialize(context)
        } finally {
            System.setProperty(RetrofitClient.BACKEND_PROPERTY, backend.baseUrl)
        }
        idleUntil { AppnextSDK.getInstance().userAgent.isNotEmpty() }
    }

    /** Loads offers for [placement] as native ads do; its config then holds. */
    protected fun loadOffers(placement: String) {
        val heard = mutableListOf<Any>()
        NativeAd().loadAds(context, placement, object : NativeAdCallback {
            override fun onNativeAdsReceivedSuccessful(apps: List<AppnextNativeApp>) { heard.add(apps) }
            override fun onNativeAdsReceivedError(error: AppnextError) { heard.add(error) }
        })
        idleUntil { heard.isNotEmpty() }
    }

    protected fun setOnline(online: Boolean) {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /**
     * Runs the main looper, where the SDK's callbacks land, until the condition holds; its clock
     * moves on with real time, so delayed work (timeouts, timers) runs too.
     */
    protected fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** What a host's listeners heard, in order. */
    class Heard : AdCallbacks, OnECPMLoaded {
        val events = mutableListOf<String>()
        var ecpm: ECPM? = null
        override fun onAdsLoadedSuccessfully() { events += if (Looper.myLooper() == Looper.getMainLooper()) "loaded" else "loaded off the main thread" }
        override fun onAdsLoadedError(error: AppnextError) { events += error.errorMessage }
        override fun onViewLoadedSuccessfully() { events += "viewLoaded" }
        override fun onViewError(error: AppnextError) { events += "viewError ${error.errorMessage}" }
        override fun onAdImpressionReceived(packageName: String) { events += "impression $packageName" }
        override fun onAdClicked(packageName: String) { events += "clicked $packageName" }
        override fun ecpm(ecpm: ECPM) { this.ecpm = ecpm; events += "ecpm" }
        override fun error(error: String) { events += error }
    }

    private object Backend {
        val server: AdBackendStandIn = AdBackendStandIn().start().also {
            System.setProperty(RetrofitClient.BACKEND_PROPERTY, it.baseUrl)
        }
    }
}
