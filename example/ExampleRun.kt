package example

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.ViewGroup
import com.appnext.nexdk.data.network.RetrofitClient
import com.appnext.nexdk.presentation.ui.views.CustomWebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.AdBackendStandIn
import java.time.Duration

/**
 * Starts the example host app under Robolectric (its host here) against the backend's stand-in and
 * prints what each ad unit brought back. Run with `mvn -q test -Pexample`; it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        AdBackendStandIn().start().use { backend ->
            System.setProperty(RetrofitClient.BACKEND_PROPERTY, backend.baseUrl)
            val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
            shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            })

            val host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
            val views = mapOf("banner" to host.banner, "suggested banner" to host.suggestedBanner, "suggested apps" to host.suggestedApps)
            val deadline = System.currentTimeMillis() + 30_000
            // Keeps going until at least five lines were heard and all three views show a page;
            // the deadline ends the loop even if neither happens.
            while ((host.heard.size < 5 || views.values.any { pageOf(it) == null }) && System.currentTimeMillis() < deadline) {
                // Idling the shadow main looper runs posted callbacks, while the sleep gives the
                // network threads real time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                Thread.sleep(10)
            }
            views.forEach { (unit, view) -> println("$unit: web view shows ${pageOf(view)}") }
            println("stand-in recorded bns: ${backend.received("/AdminService.asmx/bns")}")
        }
    }

    /**
     * Null while the first child is not a CustomWebView or its web view has loaded nothing.
     */
    private fun pageOf(view: ViewGroup) =
        (view.getChildAt(0) as? CustomWebView)?.let { shadowOf(it.webView).lastLoadedUrl }
}
