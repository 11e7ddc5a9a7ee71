package com.appnext.adunits

import android.app.Activity
import android.view.View
import com.appnext.SdkTest
import com.appnext.core.ECPM
import org.robolectric.Robolectric

/** An ad unit test: the views live in an activity, as in a host app. */
abstract class AdUnitTest : SdkTest() {
    protected val controller by lazy { Robolectric.buildActivity(Activity::class.java).setup() }
    protected val activity: Activity get() = controller.get()

    protected fun show(view: View) = activity.setContentView(view)

    /** The apps of placement-main that pass the filter on a device with none of them installed. */
    protected val expectedEcpm = ECPM(2.5f, 0.0025f, "b-alpha", "com.stub.alpha", "market://details?id=com.stub.alpha", "c-1", "Games")
}
