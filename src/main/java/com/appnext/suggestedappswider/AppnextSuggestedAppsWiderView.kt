/*
 * A FrameLayout that shows a 300x250 dp suggested-apps ad inside a CustomWebView. Calling load
 * starts a coroutine on the main thread that waits on LockManagerMulti for a key made from the
 * placement and ad unit type, and then builds, configures, attaches and starts the web view. The
 * placement comes from this view's XML attribute when it is set, otherwise from the shared
 * companion placementId. Errors go to the caller's onViewError and to a crash report sent on the
 * IO dispatcher.
 */
package com.appnext.suggestedappswider

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import androidx.annotation.Keep

import com.appnext.core.AppnextError
import com.appnext.core.LockManagerMulti
import com.appnext.core.UserCallbacks
import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.R
import com.appnext.nexdk.callbacks.AdViewCallbacks
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.data.repository.sendReport
import com.appnext.nexdk.domain.model.AdUnitType
import com.appnext.nexdk.presentation.ui.views.CustomWebView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * This class is used to load and display the ad.
 */
@Keep
class AppnextSuggestedAppsWiderView @JvmOverloads constructor(
    context: Context,
    val attrs: AttributeSet? = null,
    val defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * SupervisorJob stops one failed launch from cancelling the scope, and onDetachedFromWindow
     * cancels only the children, so the scope can still launch later loads.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Stays null when the XML attribute is absent, and the shared value is then read at load time
     * rather than at construction.
     */
    private var ownPlacementId: String? = null

    init {
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.BannerView,
            0, 0
        ).apply {
            try {
                val attributePlacementId = getString(R.styleable.BannerView_placementId)
                if (attributePlacementId != null) {
                    // Kept for this view alone; a view without the attribute uses the placement of
                    // the last load, which the companion object holds for every instance.
                    ownPlacementId = attributePlacementId
                }
            } finally {
                // The TypedArray must be recycled, and finally does this even when getString
                // throws.
                recycle()
            }
        }
    }

    /**
     * Assigned only in loadWebView, so it is not initialised before the first load, and each later
     * load adds a new web view and replaces this reference.
     */
    private lateinit var customWebView: CustomWebView

    companion object {
        const val WIDTH_DP = 300
        const val HEIGHT_DP = 250
        /**
         * Shared by all instances, so it must be set before load for any view without its own
         * attribute.
         */
        var placementId = ""
    }

    private fun initCustomWebView(userCallBacks: UserCallbacks?) {
        scope.launch {
            // For example, placement "p1" gives "p1_" followed by the enum constant's string form.
            val lockID = (ownPlacementId ?: placementId) + "_" + AdUnitType.SuggestedApps
            val acquired = LockManagerMulti.await(lockID)
            // If await reports false, the key is signalled, and any exception from that signal is
            // swallowed.
            if (!acquired) {
                try {
                    LockManagerMulti.signal(lockID)
                } catch (ignore: Exception) {
                }
            }
            // Loading goes ahead whether or not the key was taken.
            loadWebView(userCallBacks)
        }
    }

    private suspend fun loadWebView(userCallBacks: UserCallbacks?) {
        try {
            // Density converts dp to pixels, so at 2.0 the view is 600x500 px.
            val scale = resources.displayMetrics.density
            // Initialize your CustomWebView and add it to your layout

            customWebView = CustomWebView(context, null, defStyleAttr, userCallBacks)
            customWebView.setCornerRadius(70, 70, 70, 70)
            val layoutParams = FrameLayout.LayoutParams(
                (WIDTH_DP * scale).toInt(),
                (HEIGHT_DP * scale).toInt()
            )
            // This is the same placement used for the lock key.
            customWebView.placementId = ownPlacementId ?: placementId
            customWebView.adUnitType = AdUnitType.SuggestedApps
            customWebView.layoutParams = layoutParams
            customWebView.adUnitId = 1202
            addView(customWebView)
            customWebView.startLoadingUrl()
        } catch (t: Throwable) {
            (userCallBacks as? AdViewCallbacks)?.onViewError(AppnextError(t.message.toString()))
            // GlobalScope keeps the report running even after this view's scope is cancelled on
            // detach.
            GlobalScope.launch(Dispatchers.IO) {
                sendReport(
                    CrashReport(
                        apiCall = "AppnextSuggestedAppsWiderView_initCustomWebView",
                        exception = t.message.toString()
                    )
                )
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Drops loads still waiting for their key, so a detached view never adds a web view later.
        scope.coroutineContext.cancelChildren()
    }

    /**
     * Loads the ad into this view.
     */
    fun load(
        container: AppnextSuggestedAppsWiderDataContainer,
        userCallBacks: AdViewCallbacks?
    ) {

        try {
            AppLogger.logTimerEvent("AppnextSuggestedAppsWiderView load ${container.ecpm}")

            // Initialize your CustomWebView and add it to your layout
            initCustomWebView(userCallBacks)
        } catch (t: Throwable) {
            // Only errors thrown before the coroutine starts reach here, because failures inside
            // loadWebView are caught there.
            GlobalScope.launch(Dispatchers.IO) {
                sendReport(
                    CrashReport(
                        apiCall = "AppnextSuggestedAppsWiderView_load",
                        exception = t.message.toString()
                    )
                )
            }
        }
    }
}
