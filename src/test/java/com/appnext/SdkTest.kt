package com.appnext

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.appnext.core.LockManagerMulti
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.analytics.cache.roomdatabase.AnalyticsDatabase
import com.appnext.nexdk.data.network.RetrofitClient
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
        listOf(AppnextSDK::class.java to "INSTANCE", AnalyticsDatabase::class.java to "iInstance").forEach { (type, name) ->
            type.getDeclaredField(name).apply { isAccessible = true }.run { (get(null) as? AnalyticsDatabase)?.close(); set(null, null) }
        }
        (LockManagerMulti::class.java.getDeclaredField("locks").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        context = RuntimeEnvironment.getApplication()
        setOnline(true)
        AppnextSDK.getInstance().initialize(context)
        idleUntil { AppnextSDK.getInstance().userAgent.isNotEmpty() }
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

    private object Backend {
        val server: AdBackendStandIn = AdBackendStandIn().start().also {
            System.setProperty(RetrofitClient.BACKEND_PROPERTY, it.baseUrl)
        }
    }
}
