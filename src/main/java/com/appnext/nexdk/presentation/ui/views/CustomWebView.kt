/*
 * Hosts an ad page in a WebView inside a frame that clips its drawing to a rounded rectangle.
 * Setup wires JavaScript bridges and, through coroutine collectors, reacts to two bridge events. A
 * load-success event records the working bundle version and signals a named lock. A redirect event
 * loads the app link in a hidden WebView while a countdown falls back to the Play Store.
 * `startLoadingUrl` picks the bundled or the newer downloaded page and loads it. The collectors
 * and IO reports run in `viewScope`, which is cancelled on detach, so nothing launched there
 * outlives the view.
 */
package com.appnext.nexdk.presentation.ui.views

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import com.appnext.core.LockManagerMulti
import com.appnext.core.UserCallbacks
import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.R
import com.appnext.nexdk.analytics.managers.impl.AnalyticsManager
import com.appnext.nexdk.analytics.models.AnalyticsEventType
import com.appnext.nexdk.analytics.models.AnalyticsEvents
import com.appnext.nexdk.analytics.models.ModuleType
import com.appnext.nexdk.callbacks.AdViewCallbacks
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.data.repository.sendReport
import com.appnext.nexdk.domain.model.AdUnitType
import com.appnext.nexdk.presentation.ui.jsinterface.WebAppInterface
import com.appnext.nexdk.update.ZipVersionManager
import com.appnext.suggestedappswider.SuggestedAppWebAppInterface

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CustomWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    private val callbacks: UserCallbacks?
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Parent of every coroutine in `viewScope`. Once it is cancelled in `onDetachedFromWindow`,
     * new launches in the scope, including crash reports, do not run.
     */
    private val job = Job()
    private val viewScope = CoroutineScope(Dispatchers.Main + job)

    companion object {
        private const val CAMPAIGN_GOAL_NEW = "new"
        private const val CAMPAIGN_GOAL_EXISTING = "existing"
    }

    internal lateinit var webView: WebView
    internal val zipVersionManager = ZipVersionManager(context)
    /**
     * Starts as the last downloaded version and is replaced only when `fireUrl` actually opens a
     * downloaded bundle. A success event from the page stores this value as the last working
     * version.
     */
    internal var loadedVersion = zipVersionManager.lastDownloadedZipVersion

    internal var currentCampaignGoal: String = ""
    internal var currentAppPackageName: String = ""
    internal var currentAppUrl: String = ""
    /**
     * Filled by the ad client's `onReceivedError` and sent as the failure reason when the page
     * reports an unsuccessful load. It stays empty if no error was received.
     */
    internal var webViewLoadingError: String = ""

    private var redirectionTimeoutTimer: CountDownTimer? = null
    /**
     * Four x/y radius pairs in `Path.addRoundRect` order: top-left, top-right, bottom-right,
     * bottom-left. The default rounds only the top-right and bottom-right corners by 70.
     */
    var cornerRadius = floatArrayOf(0f, 0f, 70f, 70f, 0f, 0f, 70f, 70f)
    var layoutId = ""
    var adUnitType: AdUnitType = AdUnitType.None
    var adUnitId: Int = 0
    var smartBanner: Boolean = false
    var placementId = ""
    private val path = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.RED
        style = Paint.Style.FILL
    }

    /**
     * Any throwable during setup is caught and reported on the IO dispatcher, and the remaining
     * steps are skipped. For example, `callbacks` that is not an `AdViewCallbacks` fails the cast,
     * so `setupWebView` never runs.
     */
    init {
        try {
            AppLogger.logTimerEvent("before init")
            LayoutInflater.from(context).inflate(R.layout.custom_webview_layout, this, true)
            visibility = View.INVISIBLE
            setBackgroundColor(Color.TRANSPARENT)
            webView = findViewById(R.id.webView)
            // Only logs here. The bridge registration below checks again and is skipped when the
            // SDK is not initialized.
            if (!AppnextSDK.getInstance().isInitialized()) {
                AppLogger.e("Appnext", "SDK not Initilized init")
            }
            // Remote debugging of page contents is switched on only for debuggable app builds on
            // KitKat or later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true)
            }
            webView.webViewClient = generateAdWebViewClient()

            // The `AndroidInterface` bridge and the observers exist only if the SDK was
            // initialized when this view was built. Otherwise the page loads without a native
            // bridge.
            if (AppnextSDK.getInstance().isInitialized()) {
                val wai = WebAppInterface(
                    context = context,
                    baseApi = AppnextSDK.getInstance().sdkRepository.baseApi,
                )
                wai.view = this
                webView.addJavascriptInterface(wai, "AndroidInterface")
                if (callbacks != null) {
                    webView.addJavascriptInterface(
                        SuggestedAppWebAppInterface(callbacks as AdViewCallbacks),
                        "SuggestedApps"
                    )
                }
                setObservers(wai)
            }
            setupWebView(webView)

        } catch (e: Throwable) {
            viewScope.launch(Dispatchers.IO) {
                sendReport(CrashReport(apiCall = "CustomWebView_init", exception = e.message.toString()))
            }
        }
        AppLogger.logTimerEvent("after init")
    }

    /**
     * Rebuilds the clip path from the current size, so it must run after every size change and
     * every radii change.
     */
    private fun updatePath() {
        val rectF = RectF(0f, 0f, width.toFloat(), height.toFloat())
        path.reset()
        path.addRoundRect(rectF, cornerRadius, Path.Direction.CW)
    }

    private fun setCornerRadii(radii: FloatArray) {
        // Arrays that are not exactly eight values long are ignored and leave the current radii
        // unchanged.
        if (radii.size == 8) {
            cornerRadius = radii
            updatePath()
            invalidate()
        }
    }

    /**
     * Defaults to the bundled asset page. A downloaded bundle is used only when it is non-empty,
     * differs from the hard-coded version and is newer than it. Any failure is reported rather
     * than thrown.
     */
    private fun fireUrl() {
        AppLogger.i("fireUrl", "adUnit =" + adUnitType.toString())
        try {
            var urlPath = "file:///android_asset/www/index.html"
            val zip = zipVersionManager.lastDownloadedZipVersion
            if (zip.isNotEmpty() && zip != ZipVersionManager.HARD_CODED_VERSION && ZipVersionManager.isNewVersion(zip, ZipVersionManager.HARD_CODED_VERSION)) {
                loadedVersion = zip
                // Rewrites the `/data/user/0/` form of the files directory to `/data/data/`, so
                // the file URL uses that path form.
                val path = context.filesDir.path.replace("/data/user/0/", "/data/data/")
                urlPath = "file://$path/www/$zip/index.html"
            }
            AppLogger.i("WEB_VERSION_PATH","Opening web view with URL $urlPath" )

            AppLogger.logTimerEvent("load url")
            // The load is posted to the WebView's message queue instead of running immediately.
            webView.post {
                webView.loadUrl(urlPath)
            }

        } catch (e: Throwable) {
            viewScope.launch(Dispatchers.IO) {
                sendReport(
                    CrashReport(
                        apiCall = "CustomWebView_fireUrl",
                        exception = e.message.toString()
                    )
                )
            }
        }
    }

    /**
     * Returns true to stop the WebView's own navigation. Web links are loaded in the given view
     * and return false. Intent links and any other scheme are handed off through
     * `WebAppInterface`, and the redirect countdown is cancelled so the Play Store fallback will
     * not also fire.
     */
    private fun handleWebViewRedirection(url: String, view: WebView?, context: Context): Boolean {
        AppLogger.i("CustomWebView", "url = $url")
        return when {
            url.startsWith("http://") || url.startsWith("https://") -> {
                // Do not redirect other URLs, continue to another link
                view?.loadUrl(url)
                false
            }

            url.startsWith(WebAppInterface.INTENT_PREFIX) -> {
                // Handle intent redirect
                WebAppInterface.openIntentUrl(url, context)

                // Do not continue redirect chain, cancel redirection timer
                cancelRedirectionTimer()
                true // Return always true for intent type redirect
            }

            else -> {
                // Handle redirect to other application
                WebAppInterface.openBrowser(url, context)

                // Do not continue redirect chain, cancel redirection timer
                cancelRedirectionTimer()
                true // Always block the launch of another application.
            }
        }
    }

    /**
     * Both collectors run on the main dispatcher until `job` is cancelled. Exceptions thrown
     * inside a collection are not caught by the surrounding try, which only guards the launch
     * calls.
     */
    private fun setObservers(webAppInterface: WebAppInterface) {
        try {
            viewScope.launch {
                webAppInterface.openInWebViewCalledSharedFlow.collect { dto ->
                    if (dto.first) {
                        dto.second.apply {
                            currentAppUrl = url
                            currentCampaignGoal = campaignGoal
                            currentAppPackageName = packageName
                            AppLogger.i("CustomWebView", "first url - $currentAppUrl")
                            val stealthWebView = findViewById<WebView>(R.id.hidden_webView)
                            setupWebView(stealthWebView)
                            // Assigned after `setupWebView`, because that call installs its own
                            // client and would replace this one.
                            stealthWebView.webViewClient = generateRedirectWebViewClient()

                            stealthWebView.loadUrl(currentAppUrl)
                            startRedirectionTimeoutTimer()
                        }
                    }
                }
            }
            viewScope.launch {
                webAppInterface.loadSuccessSharedFlow.collect {
                    AppLogger.i("WEB_VERSION_PATH","loadSuccess = $it")
                    // On success, the loaded version becomes the last working version, and the
                    // page is asked for its own version. On failure, a rendering-failure analytics
                    // event is sent with the recorded error.
                    if (it) {
                        zipVersionManager.lastWorkingZipVersion = loadedVersion
                        webView.evaluateJavascript("javascript: getReactAppVersion()") { returnValue ->
                            if (returnValue.isNotEmpty() && returnValue.trim().matches("\"?[0-9.]+\"?".toRegex())) {
                                AppLogger.i("WEB_VERSION_PATH","getReactAppVersion = $returnValue" )
                                zipVersionManager.htmlReturnVersion = returnValue.trim().trim('"')
                            }
                        }
                    } else {
                        AnalyticsManager.reportEvent(
                            context = context,
                            eventId = AnalyticsEvents.AD_WEBVIEW_RENDERING_FAILURE,
                            failureReason = webViewLoadingError,
                            action = AnalyticsEventType.action.toString(),
                            moduleType = ModuleType.Suggested_Apps_Wider.toString(),
                            auid = AdUnitType.SuggestedApps.AUID,
                        )
                    }
                    // Runs for both outcomes. The lock name joins `placementId` and the string
                    // form of `adUnitType` with an underscore, so placement "p1" gives "p1_"
                    // followed by the type. Exceptions from the signal are discarded.
                    try {
                        val lockId = "${placementId}_$adUnitType"
                        LockManagerMulti.signal(lockId)
                    } catch (error: Exception) {
                    }
                }
            }
        } catch (e: Throwable) {
            viewScope.launch(Dispatchers.IO) {
                sendReport(CrashReport(apiCall = "setObservers", exception = e.message.toString()))
            }
            AppLogger.e("CustomWebView", e.localizedMessage)
        }
    }

    /**
     * Tears down only the main WebView, not the hidden redirect view. The page is stopped and
     * blanked before `destroy`. Errors are swallowed, so a second call or a call on a broken view
     * does not throw.
     */
    fun destroyWebView() {
        try {
            AppLogger.d("TEST", "destroyWebView CustomWebView")
            webView.stopLoading()
            webView.clearHistory()
            webView.clearCache(true)
            webView.loadUrl("about:blank")
            webView.onPause()
            webView.removeAllViews()
            webView.destroyDrawingCache()
            webView.destroy()
        } catch (error: Exception) {
        }
    }

    /**
     * The countdown length comes from the suggested-apps config and is treated as milliseconds,
     * logging once per second. When it runs out, the Play Store page for `currentAppPackageName`
     * opens, unless a redirect step cancelled it first. Config failures only print a stack trace,
     * so no timer starts.
     */
    internal fun startRedirectionTimeoutTimer() {
        try {
            val webViewTimeout = AppnextSDK.getInstance().sdkRepository
                .getSuggestedAppsConfigSharedData().configWebViewTimeout

            redirectionTimeoutTimer = object : CountDownTimer(webViewTimeout, 1000) {
                override fun onTick(p0: Long) {
                    AppLogger.d("CustomWebView", "Time spent redirecting: $p0")
                }

                override fun onFinish() {
                    WebAppInterface.openPlayStore("market://details?id=$currentAppPackageName", context)
                }
            }.start()
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    /**
     * Enables JavaScript, DOM storage and file and content access, and sets text scaling to
     * exactly 100%. It also installs a client that keeps Play Store and https links out of the
     * WebView. Any client set before this call is replaced.
     */
    internal fun setupWebView(webView: WebView) {
        webView.settings.javaScriptEnabled = true
        webView.settings.apply {
            loadWithOverviewMode = true
            useWideViewPort = true
            domStorageEnabled = true
            allowContentAccess = true
            allowFileAccess = true
            textZoom = 100
            minimumFontSize = 1
            minimumLogicalFontSize = 1
            allowUniversalAccessFromFileURLs = false
        }
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // Market links and https links are handled outside the WebView and return true.
                // Everything else, such as file or http URLs, returns false and loads normally.
                when {
                    url.startsWith(WebAppInterface.GOOGLE_MARKET_PREFIX) -> {
                        handleMarketUrl(view, url)
                        return true
                    }
                    url.startsWith("https://") -> {
                        openUrlInBrowser(context, url)
                        return true
                    }
                }
                return false
            }

            // Same rules for the older string-based callback used by earlier platform versions.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                when {
                    url.startsWith(WebAppInterface.GOOGLE_MARKET_PREFIX) -> {
                        handleMarketUrl(view, url)
                        return true
                    }
                    url.startsWith("https://") -> {
                        openUrlInBrowser(context, url)
                        return true
                    }
                }
                return false
            }

            private fun handleMarketUrl(view: WebView, url: String) {
                try {
                    val packageName = url.substringAfter("id=", "").substringBefore("&")
                    view.context.packageManager.getLaunchIntentForPackage(packageName)
                        ?.also { view.context.startActivity(it) }
                        ?: Intent(Intent.ACTION_VIEW, Uri.parse(url)).also { view.context.startActivity(it) }
                } catch (e: Exception) {
                    AppLogger.e("CustomWebView", "Error opening $url: ${e.message}")
                }
            }
        }
    }

    /**
     * Records the last load error for the failure analytics and logs page completion.
     */
    private fun generateAdWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                webViewLoadingError = error?.description.toString()
                AppLogger.e("WebViewError", error?.description.toString())
            }


            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                AppLogger.logTimerEvent("onPageFinished $url")
            }
        }
    }

    /**
     * Client for the hidden WebView that follows an app link's redirect chain.
     */
    internal fun generateRedirectWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                AppLogger.e("WebViewError", error?.description.toString())

                try {
                    // When the SDK is not initialized, the callback returns after logging. In that
                    // case the Play Store fallback on error is never taken.
                    val configUrlAppProtection = if (!AppnextSDK.getInstance().isInitialized()) {
                        AppLogger.e("Appnext", "SDK not Initilized generateRedirectWebViewClient")
                        return
                    } else {AppnextSDK.getInstance().sdkRepository.getSuggestedAppsConfigSharedData()
                        .configUrlAppProtection}
                    if (configUrlAppProtection) {
                        WebAppInterface.openPlayStore(
                            "market://details?id=$currentAppPackageName",
                            context
                        )
                    }
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                }
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                try {
                    val url = request?.url
                    // Blank pages are always allowed to load so they never end the redirect chain.
                    if (url.toString().contains("about:blank")) {
                        return false
                    } else if (currentCampaignGoal == CAMPAIGN_GOAL_NEW) {
                        return if ((url.toString().startsWith("https://play.google.com/store/apps/")) || url.toString().startsWith(WebAppInterface.GOOGLE_MARKET_PREFIX)) {
                            cancelRedirectionTimer()
                            WebAppInterface.openPlayStore(url.toString(), context)
                            false
                        } else {
                            handleWebViewRedirection(url.toString(), view, context)
                        }
                    } else {
                        return handleWebViewRedirection(url.toString(), view, context)
                    }
                } catch (throwable: Throwable) {
                    AppLogger.e("CustomWebView", throwable.localizedMessage)
                }
                // Reached only after an exception, which lets the WebView continue loading. A null
                // request becomes the text "null" and is treated as a non-web scheme.
                return false
            }
        }
    }

    private fun cancelRedirectionTimer() {
        redirectionTimeoutTimer?.cancel()
    }

    /**
     * Each corner's single value is used for both its x and y radius. For example, (0, 20, 20, 0)
     * rounds only the right side by 20 pixels.
     */
    fun setCornerRadius(
        topLeft: Int,
        topRight: Int,
        bottomRight: Int,
        bottomLeft: Int,
    ) {
        val radii = floatArrayOf(
            topLeft.toFloat(), topLeft.toFloat(),
            topRight.toFloat(), topRight.toFloat(),
            bottomRight.toFloat(), bottomRight.toFloat(),
            bottomLeft.toFloat(), bottomLeft.toFloat()
        )
        setCornerRadii(radii)
    }

    /**
     * The clip path depends on width and height, so it is rebuilt on every resize.
     */
    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        updatePath()
    }

    /**
     * Clips to the rounded path and then fills that area with the red paint.
     */
    override fun onDraw(canvas: Canvas?) {

        canvas?.clipPath(path)
        canvas?.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    }

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
    ) {
        // Keeps the size from each spec whatever its mode. Under wrap_content the view therefore
        // takes all the space offered, and an unspecified spec of 0 yields 0.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(widthSize, heightSize)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        job.cancel() // Cancel all coroutines when the view is detached
    }

    fun startLoadingUrl() {
        fireUrl()
    }

    /**
     * Opens an explicit intent to one browser package. The resolved default is used only if it is
     * among the listed handlers, so a chooser result falls through. The fallback prefers Chrome,
     * then the first handler. With no handler it only logs. Launch errors are logged, not thrown.
     */
    fun openUrlInBrowser(context: Context, url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    
            // Get default browser
           val defaultBrowserResolveInfo = context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
           val browsersResolveInfos = context.packageManager.queryIntentActivities(intent, 0)
           val browsersPkg = browsersResolveInfos.map { it.activityInfo.packageName }
    
            when {
                defaultBrowserResolveInfo != null && browsersPkg.contains(defaultBrowserResolveInfo.activityInfo.packageName) -> {
                    val defaultBrowser = defaultBrowserResolveInfo.activityInfo.packageName
                    AppLogger.d("", "Default browser found: $defaultBrowser")
                    intent.setPackage(defaultBrowser)
                    context.startActivity(intent)
                }
                browsersResolveInfos.isNotEmpty() -> {
                    val fallbackBrowser = if (browsersPkg.contains("com.android.chrome")) {
                        "com.android.chrome"
                    } else {
                        browsersPkg.first()
                    }
                    AppLogger.d("", "No default browser, using: $fallbackBrowser")
                    intent.setPackage(fallbackBrowser)
                    context.startActivity(intent)
                }
                else -> {
                    AppLogger.d("", "No browser available")
                }
            }    
        } catch (throwable:Throwable){
        AppLogger.e("openUrlInBrowser", "CRASH = ${throwable.message}")
        }
    }
    /**
     * Delegates to the repository using the current `adUnitType` and `placementId`, so both must
     * be set before the page calls this.
     */
    fun getOriginalJson(): String {
        return AppnextSDK.getInstance().sdkRepository.getAppsNew(adUnitType, placementId)
    }

    /**
     * Uses the same key as `getOriginalJson`, but returns the repository's filtered list.
     */
    fun getInstalledPackages(): String {
        return AppnextSDK.getInstance().sdkRepository.getFilteredApps(adUnitType, placementId)
    }

    fun isSmartBanner(): Boolean {
        return smartBanner
    }
}
