package com.appnext.adunits

import android.app.Activity
import android.view.View
import com.appnext.SdkTest
import com.appnext.core.AppnextError
import com.appnext.core.ECPM
import com.appnext.nexdk.callbacks.AdCallbacks
import com.appnext.nexdk.callbacks.OnECPMLoaded
import org.robolectric.Robolectric

/** What a host's listeners heard, in order. */
class Heard : AdCallbacks, OnECPMLoaded {
    val events = mutableListOf<String>()
    var ecpm: ECPM? = null
    override fun onAdsLoadedSuccessfully() { events += "loaded" }
    override fun onAdsLoadedError(error: AppnextError) { events += error.errorMessage }
    override fun onViewLoadedSuccessfully() { events += "viewLoaded" }
    override fun onViewError(error: AppnextError) { events += "viewError ${error.errorMessage}" }
    override fun onAdImpressionReceived(packageName: String) { events += "impression $packageName" }
    override fun onAdClicked(packageName: String) { events += "clicked $packageName" }
    override fun ecpm(ecpm: ECPM) { this.ecpm = ecpm; events += "ecpm" }
    override fun error(error: String) { events += error }
}

/** An ad unit test: the views live in an activity, as in a host app. */
abstract class AdUnitTest : SdkTest() {
    protected val controller by lazy { Robolectric.buildActivity(Activity::class.java).setup() }
    protected val activity: Activity get() = controller.get()

    protected fun show(view: View) = activity.setContentView(view)

    /** The apps of placement-main that pass the filter on a device with none of them installed. */
    protected val expectedEcpm = ECPM(2.5f, 0.0025f, "b-alpha", "com.stub.alpha", "market://details?id=com.stub.alpha", "c-1", "Games")
}
