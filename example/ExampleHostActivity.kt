/*
 * Wires every ad unit into one activity the way a host app would: it initializes the SDK and sets
 * consent, lays out a banner, a suggested banner and a suggested apps view in a vertical column,
 * and starts each unit's load in onCreate. Every callback goes through say, which prints a line
 * and appends it to heard, so a driver such as ExampleRun can poll heard to count results. The
 * suggested apps view is loaded only after its data container arrives from the loader, so that
 * view's events follow the loader's. Initialization and consent run before any view is built or
 * loaded.
 */
package example

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import com.appnext.adunits.banner.BannerSize
import com.appnext.adunits.banner.BannerView
import com.appnext.adunits.nativeads.NativeAd
import com.appnext.adunits.suggestedbanner.SugegstedBannerView
import com.appnext.core.AppnextError
import com.appnext.core.ECPM
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.callbacks.AdCallbacks
import com.appnext.nexdk.callbacks.NativeAdCallback
import com.appnext.nexdk.callbacks.OnECPMLoaded
import com.appnext.nexdk.domain.model.AppnextNativeApp
import com.appnext.suggestedappswider.AppnextSuggestedAppsWiderDataContainer
import com.appnext.suggestedappswider.AppnextSuggestedAppsWiderLoader
import com.appnext.suggestedappswider.AppnextSuggestedAppsWiderLoaderCallbacks
import com.appnext.suggestedappswider.AppnextSuggestedAppsWiderView

/** The example host app: it does a host's part with each ad unit and prints what comes back. */
class ExampleHostActivity : Activity() {
    /**
     * Every line said, in arrival order; it is public so ExampleRun can count results from outside
     * the activity.
     */
    val heard = mutableListOf<String>()
    /**
     * Assigned in onCreate; reading any of these three before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var banner: BannerView
    lateinit var suggestedBanner: SugegstedBannerView
    lateinit var suggestedApps: AppnextSuggestedAppsWiderView

    private fun say(line: String) {
        heard += line
        println(line)
    }

    /**
     * Each unit gets its own listener whose events carry its label, e.g. a click on com.stub.alpha
     * in the banner prints "banner: clicked com.stub.alpha".
     */
    private fun callbacks(unit: String) = object : AdCallbacks {
        override fun onAdsLoadedSuccessfully() = say("$unit: loaded")
        override fun onAdsLoadedError(error: AppnextError) = say("$unit: error $error")
        override fun onViewLoadedSuccessfully() = say("$unit: view loaded")
        override fun onViewError(error: AppnextError) = say("$unit: view error $error")
        override fun onAdImpressionReceived(packageName: String) = say("$unit: impression $packageName")
        override fun onAdClicked(packageName: String) = say("$unit: clicked $packageName")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppnextSDK.getInstance().initialize(this)
        AppnextSDK.getInstance().setConsent(true)
        banner = BannerView(this).apply { setPlacementId(PLACEMENT); setSize(BannerSize.MEDIUM_RECTANGLE) }
        suggestedBanner = SugegstedBannerView(this).apply { setPlacementId(PLACEMENT) }
        suggestedApps = AppnextSuggestedAppsWiderView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(banner)
            addView(suggestedBanner)
            addView(suggestedApps)
        })

        banner.load(this, callbacks("banner"))
        suggestedBanner.load(this, callbacks("suggested banner"))
        // Native ads have no view here; each received app is printed as its title, package and
        // campaign goal.
        NativeAd().loadAds(this, PLACEMENT, object : NativeAdCallback {
            override fun onNativeAdsReceivedSuccessful(apps: List<AppnextNativeApp>) =
                say("native ads: " + apps.joinToString { "${it.title} (${it.androidPackage}, ${it.campaignGoal})" })
            override fun onNativeAdsReceivedError(error: AppnextError) = say("native ads: error $error")
        })
        AppnextSuggestedAppsWiderLoader.loadAds(this, PLACEMENT, null, object : AppnextSuggestedAppsWiderLoaderCallbacks {
            override fun onAdsLoadedSuccessfully(appnextSuggestedAppsWiderDataContainer: AppnextSuggestedAppsWiderDataContainer) {
                say("suggested apps: loaded, eCPM ${appnextSuggestedAppsWiderDataContainer.ecpm}")
                // The view is loaded only here, with the container the loader returned, and it
                // reports through a listener labelled like the others.
                suggestedApps.load(appnextSuggestedAppsWiderDataContainer, callbacks("suggested apps"))
            }
            override fun onAdsLoadedError(error: AppnextError) = say("suggested apps: error $error")
        })
        // Asked right after load; the answer comes through OnECPMLoaded, either an ECPM or an
        // error string.
        banner.getECPM(object : OnECPMLoaded {
            override fun ecpm(ecpm: ECPM) = say("banner getECPM: $ecpm")
            override fun error(error: String) = say("banner getECPM: error $error")
        })
    }

    companion object {
        /**
         * One placement shared by every unit in this activity.
         */
        const val PLACEMENT = "placement-main"
    }
}
