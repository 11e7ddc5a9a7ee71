/*
 * Hosts a banner ad in a FrameLayout, taking its placement, smart-banner and recycler flags from
 * XML attributes or setters, and asks NexDKAdapter to load the ad unit. When the adapter calls
 * loadFinished, the view posts to the UI thread and launches a coroutine that waits on a
 * per-placement lock. It then swaps in a freshly sized CustomWebView. getECPM sends its results
 * through internalEcpmCallback to the caller's OnECPMLoaded. destroyInternal clears all of this
 * state and cancels the scope, so no later loads can start. It runs on the view's own detach, or
 * on window detach when the view is in recycler mode.
 */
package com.appnext.adunits.suggestedbanner

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.appnext.adunits.banner.BannerSize
import com.appnext.adunits.banner.LoadFinished
import com.appnext.core.AppnextError
import com.appnext.core.LockManagerMulti
import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.R
import com.appnext.nexdk.adapter.NexDKAdapter
import com.appnext.nexdk.callbacks.AdCallbacks
import com.appnext.nexdk.callbacks.InternalEcpmCallback
import com.appnext.nexdk.callbacks.OnECPMLoaded
import com.appnext.nexdk.domain.model.LightApp
import com.appnext.nexdk.presentation.ui.views.CustomWebView
import com.appnext.nexdk.utils.convertToECPM
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

abstract class SuggestedBannerViewBase @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Main keeps the view work on the UI thread, and SupervisorJob stops one failed launch from
     * cancelling the others; destroyInternal cancels this scope and it is never recreated.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var placementId = ""
    private var postback = ""
    private var category = ""
    private var lockCat = ""
    private var sp = ""
    private var smartBanner = false
    private var isInRecyclerView = false
    private var isListenerAttached = false

    private var bannerSize = BannerSize.SUGGESTED_BANNER
    private var customWebView: CustomWebView? = null
    private var layoutParams: ViewGroup.LayoutParams? = null
    private var callbacks: AdCallbacks? = null
    private var onECPMLoaded: OnECPMLoaded? = null

    /**
     * In recycler mode, teardown follows the detach of the whole window rather than this view's
     * own detach, which onDetachedFromWindow then ignores.
     */
    private val attachListener = object : ViewTreeObserver.OnWindowAttachListener {
        override fun onWindowDetached() {
            AppLogger.d("TEST", "onWindowDetached recycler")
            destroyInternal()
        }

        override fun onWindowAttached() {}
    }

    init {
        // Any failure here is swallowed, leaving the defaults of an empty placement and false
        // flags.
        kotlin.runCatching {
            val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.BannerView, 0, 0)
            try {
                placementId = typedArray.getString(R.styleable.BannerView_placementId) ?: ""
                smartBanner = typedArray.getBoolean(R.styleable.BannerView_isSmartBanner, false)
                isInRecyclerView = typedArray.getBoolean(R.styleable.BannerView_isInRecyclerView, false)
            } finally {
                typedArray.recycle()
            }
            // isInRecyclerView is already true at this point, so the isListenerAttached guard in
            // setIsInRecyclerView is what decides whether the listener is registered.
            if (isInRecyclerView) setIsInRecyclerView()
        }
    }

    open fun setSmartBanner(isSmart: Boolean) {
        this.smartBanner = isSmart
    }

    open fun setPlacementId(placementId: String) {
        this.placementId = placementId
    }

    open fun setPostBack(postback: String) {
        this.postback = postback
    }

    open fun setCategories(category: String) {
        this.category = category
    }

    open fun setSpecificCategories(lockCat: String) {
        this.lockCat = lockCat
    }

    open fun setSearchByPackage(packageName: String) {
        this.sp = packageName
    }

    /**
     * An empty placementId, or a null or empty postback, keeps the stored value; for example,
     * loadAds(ctx, cb, null, "") uses the placement read from XML. callbacks is always replaced,
     * even with null, and every exception is swallowed.
     */
    @JvmOverloads
    fun loadAds(
        context: Context, callbacks: AdCallbacks? = null,
        postback: String? = "",
        placementId: String = this.placementId,
        searchKeyword: String = "",
    ) {
        kotlin.runCatching {
            AppLogger.startTimer()
            if (!AppnextSDK.getInstance().isInitialized()) {
                AppLogger.e("BannerView", "SDK not Initialized initializing")
                AppnextSDK.getInstance().initialize(context)
            }
            if (placementId.isNotEmpty())
                this.placementId = placementId
            if (postback?.isNotEmpty() == true)
                this.postback = postback
            AppLogger.logTimerEvent("loadAds")
            this.callbacks = callbacks
            NexDKAdapter.loadByAdUnit(
                context, this.placementId, this.postback, callbacks, bannerSize.adUnitType, loadFinished,
                category, lockCat, sp, searchKeyword
            )
        }
    }

    /**
     * The adapter may still hold loadFinished after this runs; its later post reaches
     * initCustomWebView, whose launch on the cancelled scope does nothing.
     */
    private fun destroyInternal() {
        runCatching {
            Log.d("TEST", "onDetachedFromWindow")
            customWebView?.let {
                it.destroyWebView()
                removeView(it)
            }
            onECPMLoaded = null
            callbacks = null
            customWebView = null
            loadFinished = null
            internalEcpmCallback = null
            scope.cancel()
            // The listener is only removed in recycler mode, the only mode in which
            // setIsInRecyclerView adds it.
            if (isInRecyclerView) {
                viewTreeObserver.removeOnWindowAttachListener(attachListener)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Outside recycler mode, every detach tears the view down for good, because the cancelled
        // scope cannot start another web view load.
        if (!isInRecyclerView) destroyInternal()
    }

    open fun setIsInRecyclerView() {
        // The guard keeps repeat calls, whether from XML init or from code, from registering the
        // same listener twice.
        if (!isListenerAttached) {
            viewTreeObserver.addOnWindowAttachListener(attachListener)
            isListenerAttached = true
            isInRecyclerView = true
        }
    }

    private var loadFinished: LoadFinished? = object : LoadFinished {
        override fun onLoadFinished() {
            // post moves the work to the UI thread and reads the callbacks field when it runs, so
            // it uses whatever the latest loadAds call stored.
            post {
                initCustomWebView(callbacks)
            }
        }
    }

    private var internalEcpmCallback: InternalEcpmCallback? = object : InternalEcpmCallback {
        override fun onSuccess(app: LightApp) {
            // A failure while converting the app to an eCPM is reported as "Internal error"
            // instead of being passed on.
            try {
                Log.d("TEST", "internalEcpmCallback onSuccess app = $app")
                onECPMLoaded?.ecpm(app.convertToECPM())
            } catch (t: Throwable) {
                onECPMLoaded?.error("Internal error")
            }
        }

        override fun onFail(appnextError: AppnextError) {
            Log.d("TEST", "onFail  error = ${appnextError.errorMessage}")
            onECPMLoaded?.error(appnextError.errorMessage)
        }
    }


    suspend fun loadWebView(callbacks: AdCallbacks? = null) {
        runCatching {
            // The previous web view is removed and destroyed first, so at most one ad web view
            // stays a child of this layout.
            customWebView?.let {
                removeView(it)
                it.destroyWebView()
            }
            val density = resources.displayMetrics.density
            // For example, a 320×50 size at density 2.0 gives 640×100 px; a smart banner takes the
            // full parent width and keeps the 100 px height.
            val params =
                if (smartBanner) {
                    LayoutParams(LayoutParams.MATCH_PARENT, (bannerSize.height * density).toInt())
                } else {
                    LayoutParams((bannerSize.width * density).toInt(), (bannerSize.height * density).toInt())
                }
            params.gravity = Gravity.CENTER

            val webView = CustomWebView(context, null, 0, callbacks).apply {
                layoutParams = params
                adUnitType = bannerSize.adUnitType
                adUnitId = bannerSize.id
                placementId = this@SuggestedBannerViewBase.placementId
                smartBanner = this@SuggestedBannerViewBase.smartBanner
            }
            customWebView = webView
            addView(webView)
            // Loading starts only after the view is added to the layout with its parameters set.
            customWebView?.startLoadingUrl()
        }.onFailure { callbacks?.onViewError(AppnextError(it.message.toString())) }
    }

    fun initCustomWebView(callbacks: AdCallbacks? = null) {
        // Banners that share both a placement and an ad unit type share this tag, so their web
        // view builds wait on one another.
        val lockTag = "${placementId}_${bannerSize.adUnitType}"
        try {
            scope.launch {
                // Wait on the per-placement lock before building the web view
                val acquired = LockManagerMulti.await(lockTag)
                // loadWebView runs whether or not the lock was acquired; when it was not, the tag
                // is signalled first and any error from that is ignored.
                if (!acquired) {
                    try {
                        LockManagerMulti.signal(lockTag)
                    } catch (e: Exception) {
                    }
                }
                loadWebView(callbacks)
            }
        } catch (e: Exception) {
        }
    }

    open fun getECPM(onECPMLoaded: OnECPMLoaded, searchKeyword: String = "") {
        kotlin.runCatching {
            // Without a placement the caller gets an error at once and no request is sent.
            if (placementId.isEmpty()) return@runCatching onECPMLoaded.error("No placement ID")
            // Only the most recent listener receives results, because internalEcpmCallback reads
            // this field when it responds.
            this.onECPMLoaded = onECPMLoaded
            NexDKAdapter.getECPM(context, placementId, bannerSize.adUnitType, internalEcpmCallback, category, lockCat, sp, searchKeyword)
        }
    }
}
