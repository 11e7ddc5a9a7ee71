/*
 * Implements a FrameLayout that requests a banner ad through NexDKAdapter and shows it in a
 * CustomWebView sized from a BannerSize. The setters only store values, so they must be called
 * before loadAds or getECPM to take effect. loadAds hands the stored settings and the loadFinished
 * callback to NexDKAdapter.loadByAdUnit. When loadFinished fires, it posts initCustomWebView to
 * the view's queue, which waits on a shared lock in a main-thread coroutine and then builds a
 * fresh web view. getECPM routes results through internalEcpmCallback to the caller's
 * OnECPMLoaded. destroyInternal releases everything and cancels the scope, so an instance cannot
 * load again after it runs.
 */
package com.appnext.adunits.banner

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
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

/**
 * Base class for all banner view types.
 * Provides common functionality like loading, lifecycle handling, and ECPM retrieval.
 *
 * @param context The context in which the view is running.
 * @param attrs The attributes of the XML tag.
 * @param defStyleAttr An attribute in the current theme that contains a reference to a style resource.
 */
abstract class BannerViewBase @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /** Coroutine scope for async operations. */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /** The WebView used to display the ad. */
    private var customWebView: CustomWebView? = null

    /** The placement ID for the ad request. */
    private var placementId: String = ""

    /** The size of the banner. */
    private var bannerSize: BannerSize = BannerSize.LARGE_BANNER

    /** Optional postback value. */
    private var postback: String = ""

    /** Ad categories. */
    private var category: String = ""

    /** Specific categories lock. */
    private var lockCat: String = ""

    /** Search package parameter. */
    private var sp: String = ""

    /** Flag for smart banner mode. */
    private var smartBanner: Boolean = false

    /** Layout parameters for the banner. */
    private var bannerLayoutParams: ViewGroup.LayoutParams? = null

    /** Callback for ECPM loading. */
    private var onECPMLoaded: OnECPMLoaded? = null

    /** Ad callbacks for lifecycle events. */
    private var callbacks: AdCallbacks? = null

    /** Lock key for synchronization. */
    private val lockKey = "banner"

    /** Flag indicating if view is inside a RecyclerView. */
    private var isInRecyclerView: Boolean = false

    /** Flag indicating if the window attach listener is registered. */
    private var isListenerAttached: Boolean = false

    /** Callback triggered when the ad load is finished. */
    private var loadFinished: LoadFinished? = LoadFinished { post { initCustomWebView(callbacks) } }

    /**
     * Reads the onECPMLoaded field when the result arrives, so it reports to whichever listener
     * getECPM stored last. After destroyInternal clears that field, both branches do nothing. A
     * failure while converting the app is reported as "Internal error".
     */
    private var internalEcpmCallback: InternalEcpmCallback? = object : InternalEcpmCallback {
        override fun onSuccess(app: LightApp) {
            try {
                Log.d("TEST", "internalEcpmCallback onSuccess app = $app")
                onECPMLoaded?.ecpm(app.convertToECPM())
            } catch (t: Throwable) {
                onECPMLoaded?.error("Internal error")
            }

        }

        override fun onFail(appnextError: AppnextError) {
            Log.d("TEST", "onFail  error = ${appnextError.errorMessage}")
            onECPMLoaded?.error( appnextError.errorMessage)
        }

    }

    /** Listener to handle view attach/detach events. */
    private val attachListener = object : ViewTreeObserver.OnWindowAttachListener {
        override fun onWindowAttached() {}
        // This listener is only registered by setIsInRecyclerView. In that mode, detaching the
        // window is what triggers cleanup, instead of onDetachedFromWindow.
        override fun onWindowDetached() {
            AppLogger.d("TEST", "onWindowDetached recycler")
            destroyInternal()
        }
    }

    /**
     * Reads the XML attributes. bannerSize is stored as an index into BannerSize.values(), and the
     * default 0 picks the first constant. An out-of-range index throws before the other attributes
     * are read, so placementId, smartBanner and isInRecyclerView keep their defaults and the outer
     * catch swallows the error.
     */
    init {
        AppLogger.d("TEST", "Init BannerViewBase")
        try {
            val styledAttributes =
                context.theme.obtainStyledAttributes(attrs, R.styleable.BannerView, 0, 0)
            try {
                val index = styledAttributes.getInt(R.styleable.BannerView_bannerSize, 0)
                bannerSize = BannerSize.values()[index]
                this.placementId =
                    styledAttributes.getString(R.styleable.BannerView_placementId) ?: ""
                this.smartBanner =
                    styledAttributes.getBoolean(R.styleable.BannerView_isSmartBanner, false)
                this.isInRecyclerView =
                    styledAttributes.getBoolean(R.styleable.BannerView_isInRecyclerView, false)
            } finally {
                styledAttributes.recycle()
                // Runs after the attributes are recycled, so RecyclerView mode is enabled only
                // when the attribute was read as true.
                if (this.isInRecyclerView) {
                    setIsInRecyclerView()
                }
            }
        } catch (t: Throwable) {

        }
    }

    /**
     * Removes and destroys any previous web view first, so at most one ad view is attached at a
     * time. The result of each load replaces the last one.
     */
    private suspend fun loadWebView(callbacks: AdCallbacks? = null) {
        try {
            customWebView?.apply {
                this@BannerViewBase.removeView(this)
                destroyWebView()
            }


            val density = resources.displayMetrics.density

            // Converts dp to pixels. With density 2.0 and a height of 50, the banner is 100 px
            // tall. Smart mode fills the parent's width instead of using bannerSize.width.
            val layoutParams = if (smartBanner) {
                LayoutParams(
                    LayoutParams.MATCH_PARENT, (bannerSize.height * density).toInt()
                )
            } else {
                LayoutParams(
                    (bannerSize.width * density).toInt(), (bannerSize.height * density).toInt()
                )
            }

            layoutParams.gravity = android.view.Gravity.CENTER

            // The web view copies the current placement, smart flag and ad unit details, so later
            // setter calls do not change an ad that is already built.
            customWebView = CustomWebView(context, callbacks = callbacks).apply {

                this.layoutParams = layoutParams
                adUnitType = bannerSize.adUnitType
                adUnitId = bannerSize.id
                this.placementId = this@BannerViewBase.placementId
                this.smartBanner = this@BannerViewBase.smartBanner
            }
            AppLogger.d("TEST", "addView(customWebView)")
            customWebView?.let {
                addView(it)
            }


            // Loading starts only after the view has been added to this layout.
            customWebView?.startLoadingUrl()
        } catch (t: Throwable) {
            // Any failure while building or attaching the view reaches the caller through
            // onViewError, carrying the throwable's message as text.
            callbacks?.onViewError(AppnextError(t.message.toString()))
        }

    }

    /**
     * Clears every callback and cancels the coroutine scope. Coroutines launched later by
     * initCustomWebView never run their body, and a later loadAds passes a null loadFinished to
     * the adapter. Errors during cleanup are ignored.
     */
    private fun destroyInternal() {
        try {
            Log.d("TEST", "destroyInternal")
            customWebView?.let {
                it.destroyWebView()
                removeView(it)
            }
            onECPMLoaded = null
            callbacks = null
            customWebView = null
            loadFinished = null
            Log.d("TEST", "loadFinished null")
            internalEcpmCallback = null
            scope.cancel()
            // The listener is removed only in RecyclerView mode. isListenerAttached stays true, so
            // setIsInRecyclerView will not register it again.
            if (isInRecyclerView) {
                viewTreeObserver?.removeOnWindowAttachListener(attachListener)

            }
        } catch (t: Throwable) {

        }

    }


    /**
     * Initializes the WebView with ad content.
     */
    fun initCustomWebView(callbacks: AdCallbacks? = null) {
        // lockKey is a fixed string, so every banner instance waits on the same lock. If await
        // returns false, signal is called once for that key and its errors are ignored.
        // loadWebView runs in either case.
        AppLogger.d("TEST", "initCustomWebView")
        try {
            scope.launch {
                val acquired = LockManagerMulti.await(lockKey)
                if (!acquired) {
                    try {
                        LockManagerMulti.signal(lockKey)
                    } catch (_: Exception) {
                        // Ignore
                    }
                }
                loadWebView(callbacks)

            }
        } catch (_: Exception) {
            // ignore
        }
    }

    /**
     * Sets the banner size.
     */
    open fun setSize(size: BannerSize) {
        // Stores the size and computes bannerLayoutParams. In smart mode the height is a fixed 50
        // dp whatever the size, so density 3.0 gives 150 px. loadWebView computes its own params
        // from bannerSize.
        try {
            bannerSize = size
            val density = resources.displayMetrics.density
            bannerLayoutParams = if (smartBanner) {
                LayoutParams(
                    LayoutParams.MATCH_PARENT, (50 * density).toInt()
                )
            } else {
                LayoutParams(
                    (size.width * density).toInt(), (size.height * density).toInt()
                )
            }

        } catch (t: Throwable) {
        }

    }

    /**
     * Sets the banner to smart mode.
     */
    open fun setSmartBanner(isSmart: Boolean) {
        // Takes effect the next time loadWebView builds a view.
        smartBanner = isSmart
    }

    /**
     * Sets the ad placement ID.
     */
    open fun setPlacementId(placementId: String) {
        this.placementId = placementId
    }

    /**
     * Sets the postback value.
     */
    open fun setPostBack(postback: String) {
        this.postback = postback
    }

    /**
     * Sets ad categories.
     */
    open fun setCategories(category: String) {
        this.category = category
    }

    /**
     * Sets specific category lock.
     */
    open fun setSpecificCategories(lockCat: String) {
        this.lockCat = lockCat
    }

    /**
     * Sets the search by package parameter.
     */
    open fun setSearchByPackage(packageName: String) {
        this.sp = packageName
    }

    /**
     * Enables in-RecyclerView lifecycle handling.
     */
    open fun setIsInRecyclerView() {
        // The isListenerAttached guard makes repeated calls register the listener only once. It
        // uses the view's current ViewTreeObserver.
        if (!isListenerAttached) {
            viewTreeObserver.addOnWindowAttachListener(attachListener)
            isListenerAttached = true
            isInRecyclerView = true
        }
    }

    /**
     * Loads an ad into the banner.
     */
    @JvmOverloads
    fun loadAds(
        context: Context,
        callbacks: AdCallbacks? = null,
        postback: String? = "",
        placementId: String = this.placementId,
        searchKeyword: String = ""
    ) {
        // Initializes the SDK on first use. An empty placementId or a null or empty postback keeps
        // the stored value, but callbacks is always replaced, even with null.
        try {
            AppLogger.startTimer()
            if (!AppnextSDK.instance.isInitialized()) {
                AppLogger.e("BannerView", "SDK not Initialized initializing")
                AppnextSDK.instance.initialize(context)
            }
            if (placementId.isNotEmpty()) {
                this.placementId = placementId
            }
            if (!postback.isNullOrEmpty()) {
                this.postback = postback
            }
            AppLogger.logTimerEvent("loadAds")
            this.callbacks = callbacks

            AppLogger.d("TEST", "loadAds")
            // Only logs. The adapter is still called with a null loadFinished, so the web view is
            // never built for this request.
            if (loadFinished == null) {
                AppLogger.d("TEST", "trying to loadAds with null loadFinished")

            }

            // Category, lock category and search package come from the setters and are not reset
            // between calls.
            NexDKAdapter.loadByAdUnit(
                context,
                this.placementId,
                this.postback,
                this.callbacks,
                bannerSize.adUnitType,
                loadFinished,
                category,
                lockCat,
                sp,
                searchKeyword

            )
        } catch (t: Throwable) {
        }
    }

    /**
     * Handles view detachment and cleans up resources.
     */
    override fun onDetachedFromWindow() {
        AppLogger.d("TEST", "onWindowDetached onDetachedFromWindow general start")
        super.onDetachedFromWindow()
        // In RecyclerView mode, an ordinary detach keeps the view alive so it can be reattached,
        // and cleanup is left to attachListener.
        if (!this.isInRecyclerView) {
            AppLogger.d("TEST", "onWindowDetached onDetachedFromWindow general")
            destroyInternal()

        }
    }

    /**
     * Retrieves the ECPM for a given placement ID.
     */
    open fun getECPM(onECPMLoaded: OnECPMLoaded, searchKeyword: String = "") {
        try {
            // Fails at once when no placement is set, without storing the listener. The placement
            // is only ever the stored one, set from XML, setPlacementId or an earlier loadAds.
            if (placementId.isEmpty()) {
                onECPMLoaded.error("No placement ID")
                return
            }
            this.onECPMLoaded = onECPMLoaded
            // The result arrives later through internalEcpmCallback, not through a return value.
            NexDKAdapter.getECPM(
                context,
                placementId,
                bannerSize.adUnitType,
                internalEcpmCallback,
                category,
                lockCat,
                sp,
                searchKeyword
            )
        } catch (t: Throwable) {

        }
    }
}
