/*
 * Exposes methods that JavaScript in a WebView can call, letting page script read and write a
 * string cache, query theme and ad data, report analytics events, resize corners and ask the app
 * to open links. Most methods read fields of the `view` property, so the host should assign it
 * before the page starts calling; while it is null, string results come back as "null" or empty.
 * Load-success and open-in-WebView requests are not handled here but emitted on shared flows for a
 * collector to act on. Most errors are caught and logged, and some also send a crash report from
 * GlobalScope.
 */
package com.appnext.nexdk.presentation.ui.jsinterface

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.view.View
import android.webkit.JavascriptInterface
import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.analytics.managers.impl.AnalyticsManager
import com.appnext.nexdk.data.network.AppNextAPI
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.data.repository.sendReport
import com.appnext.nexdk.domain.model.AdUnitType
import com.appnext.nexdk.domain.model.WebViewData
import com.appnext.nexdk.domain.usercases.FireGetRequestUseCase
import com.appnext.nexdk.presentation.ui.views.CustomWebView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class WebAppInterface(
    private val context: Context,
    private val baseApi: AppNextAPI,
) {

    /**
     * Runs flow emissions off the caller's thread; SupervisorJob keeps one failed emission from
     * cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Created with no replay or buffer, so an emission made while nothing collects is dropped, and
     * a later collector does not see earlier load results.
     */
    private val _loadSuccessSharedFlow = MutableSharedFlow<Boolean>()
    /**
     * The Boolean in each pair is set to true by openInWebView, the only emitter shown.
     */
    private val _openInWebViewSharedFlow = MutableSharedFlow<Pair<Boolean, WebViewData>>()
    val openInWebViewCalledSharedFlow: SharedFlow<Pair<Boolean, WebViewData>> = _openInWebViewSharedFlow.asSharedFlow()

    val loadSuccessSharedFlow: SharedFlow<Boolean> = _loadSuccessSharedFlow.asSharedFlow()

     /**
      * Set by the host; the page-facing getters, reports and UI calls use it through safe calls
      * and quietly do nothing or return defaults while it is null.
      */
     var view: CustomWebView? = null
    /**
     * Returns the cached value for key, or an empty string if the repository lookup throws, so the
     * page cannot tell a failed lookup from an empty stored value.
     */
    @JavascriptInterface
    fun getWebCache(key: String): String {
        var value: String
        try {
            value = AppnextSDK.getInstance().sdkRepository.getWebCache(key = key)
            AppLogger.d("WebInterface", "getWebCache key = $key value = $value ")
        } catch (e: Throwable) {
            AppLogger.d("WebInterface", "$e")
            value = ""
        }
        return value
    }
    /**
     * Writes through to the repository; failures are only logged and the page gets no result.
     */
    @JavascriptInterface
    fun setWebCache(key: String, value: String) {
        AppLogger.d("WebInterface", "setWebCache key = $key value = $value ")
        try {
            AppnextSDK.getInstance().sdkRepository.setWebCache(value = value, key = key)
        } catch (e: Throwable) {
            AppLogger.d("WebInterface", "$e")
        }
    }

    /**
     * The value is emitted from the IO scope so the calling JavaScript thread is not blocked while
     * collectors run.
     */
    @JavascriptInterface
    fun loadSuccess(loaded: Boolean) {
        AppLogger.i("WebInterface", "loadSuccess + -> $loaded")
        try {
            scope.launch {_loadSuccessSharedFlow.emit(loaded) }
        } catch (e: Throwable) {
            AppLogger.e("WebAppInterface", "ErrorloadSuccess: ${e.localizedMessage}")
        }
    }

    /**
     * Masks uiMode down to its night bits; for example, a mode of UI_MODE_TYPE_NORMAL plus
     * UI_MODE_NIGHT_YES yields true, while NIGHT_NO or NIGHT_UNDEFINED yields false.
     */
    @JavascriptInterface
    fun darkTheme(): Boolean {
        AppLogger.i("WebInterface", "darkTheme")
        AppLogger.logTimerEvent("darkTheme")
        try {
            return (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Launches the link only when Google Play services reports SUCCESS; otherwise it just logs.
     * NEW_TASK is added because the context may not be an Activity.
     */
    @JavascriptInterface
    fun openDeepLink(deepLink: String) {
        try {
            AppLogger.i("WebInterface", "openDeepLink + -> $deepLink")
            val apiAvailability: GoogleApiAvailability = GoogleApiAvailability.getInstance()
            val resultCode: Int = apiAvailability.isGooglePlayServicesAvailable(context)
            if (resultCode == ConnectionResult.SUCCESS) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } else {
                AppLogger.d("WebAppInterface", "no google services on device")
            }

        } catch (e: Exception) {
            AppLogger.e("WebAppInterface", "Error: ${e.message}")
            GlobalScope.launch(Dispatchers.IO) {
                CrashReport(
                    apiCall = "AnalyticsEventCounterManager_getNextCounter",
                    exception = e.localizedMessage.orEmpty()
                ).sendReport()
            }
        }
    }

    /**
     * Tags the event with the current ad unit type, id and layout id from view; with no view the
     * first two are sent as "null" and the layout id as empty.
     */
    @JavascriptInterface
    fun reportTechnical(eventId: String, answer: String, action: String) {
        AppLogger.i(
            "WebInterface",
            "Report Technical Event from web Event + -> $eventId / $answer"
        )
        val adUnit = view?.adUnitType.toString()
        val auid = view?.adUnitId.toString()
        val layoutId = view?.layoutId.orEmpty()

        AnalyticsManager.reportEvent(
            context,
            eventId = eventId,
            answer = answer,
            action = action,
            moduleType = adUnit,
            auid = auid,
            layoutId = layoutId
        )
    }

    /**
     * Sends the same fields as reportTechnical; the two differ only in their log text.
     */
    @JavascriptInterface
    fun reportProduct(eventId: String, answer: String, action: String) {
        AppLogger.i(
            "WebInterface",
            "Report Product Event from web Event + -> $eventId / $answer"
        )
        val adUnit = view?.adUnitType.toString()
        val auid = view?.adUnitId.toString()
        val layoutId = view?.layoutId.orEmpty()
        AnalyticsManager.reportEvent(
            context,
            eventId = eventId,
            answer = answer,
            action = action,
            moduleType = adUnit,
            auid = auid,
            layoutId = layoutId
        )
    }

    /**
     * The stored layout id is what later report calls attach to their events.
     */
    @JavascriptInterface
    fun setLayoutId(layoutID: String) {
        this.view?.layoutId = layoutID
    }

    /**
     * A failure to start the activity, such as no app handling the URL, is logged and sent as a
     * crash report.
     */
    @JavascriptInterface
    fun openInBrowser(url: String) {
        try {
            AppLogger.i("WebInterface", "openInBrowser + -> $url")
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            AppLogger.e("WebAppInterface", "Error opening URL in browser: ${e.message}")
            GlobalScope.launch(Dispatchers.IO) {
                CrashReport(
                    apiCall = "openInBrowser",
                    exception = e.localizedMessage.orEmpty()
                ).sendReport()
            }
        }
    }

    /**
     * Only queues an emission; opening the URL is left to whatever collects
     * openInWebViewCalledSharedFlow.
     */
    @JavascriptInterface
    fun openInWebView(url: String, packageName: String, campaignGoal: String) {
        try {
            scope.launch {
                _openInWebViewSharedFlow.emit(
                    true to WebViewData(
                        url,
                        packageName,
                        campaignGoal
                    )
                )
            }

        } catch (e: Throwable) {
            AppLogger.e("WebAppInterface", e.message.orEmpty())

        }
    }

    /**
     * Hands the URL to FireGetRequestUseCase; only an exception thrown synchronously by that call
     * reaches the catch and a crash report.
     */
    @JavascriptInterface
    fun get(url: String) {
        try {
            AppLogger.i("WebInterface", "get + -> $url")
            FireGetRequestUseCase(url, baseApi).execute()
        } catch (e: Throwable) {
            GlobalScope.launch(Dispatchers.IO) {
                CrashReport(
                    apiCall = "WebAppInterface_get",
                    exception = e.localizedMessage.orEmpty()
                ).sendReport()
            }
        }
    }

    /**
     * Radii go to the view in clockwise order starting at the top-left.
     */
    @JavascriptInterface
    fun setLayoutCorners(topLeft: Int, topRight: Int, bottomRight: Int, bottomLeft: Int) {
        view?.setCornerRadius(topLeft, topRight, bottomRight, bottomLeft)
    }

    /**
     * Returns the ad unit type's string form, or "null" when no view is set.
     */
    @JavascriptInterface
    fun getAdUnit(): String {
        return view?.adUnitType.toString()
    }



    /**
     * Bundles view data and the repository's postback into one JSON object string; any exception
     * while building it returns an empty string instead.
     */
    @JavascriptInterface
    fun getData(): String {
        return try {
            AppLogger.logTimerEvent("getData")
            // uid joins placement and ad unit ids, so "p1" and "a2" give "p1_a2", and a missing
            // view gives "null_null". A missing view also makes the postback lookup use
            // AdUnitType.None and an empty placement.
            val dataMap = mapOf(
                "original" to view?.getOriginalJson(),
                "installed" to view?.getInstalledPackages(),
                "isSmartBanner" to view?.isSmartBanner(),
                "adUnit" to view?.adUnitType.toString(),
                "auid" to view?.adUnitId.toString(),
                "uid" to "${view?.placementId}_${view?.adUnitId}",
                "postback" to AppnextSDK.getInstance().sdkRepository.getPostback(
                    adUnitType = view?.adUnitType ?: AdUnitType.None,
                    placementId = view?.placementId.orEmpty()
                )

            )
            Gson().toJson(dataMap)
        } catch (e: Exception) {
            AppLogger.e("WebAppInterface", e.message.orEmpty())
            ""
        }
    }

    /**
     * Same value as the "original" field of getData, returned alone and empty when no view is set.
     */
    @JavascriptInterface
    fun getOriginalJson(): String {
        AppLogger.logTimerEvent("getOriginalJson")
        return view?.getOriginalJson().orEmpty()
    }
    @JavascriptInterface
    fun getInstalledPackages(): String {
        return try {
            AppLogger.logTimerEvent("getInstalledPackages")
            view?.getInstalledPackages() ?: ""
        } catch (e: Exception) {
            AppLogger.e("WebAppInterface", e.message.orEmpty())
            ""
        }
    }
    /**
     * The visibility change is posted to the view's message queue because JavaScript interface
     * calls do not arrive on the UI thread, and views may only be changed there.
     */
    @JavascriptInterface
    fun onViewRendered(message: String) {
        try {
            AppLogger.d("onViewRendered", "onViewRendered message = $message")
            view?.post {
                view?.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            AppLogger.e("WebAppInterface", e.message.orEmpty())
        }
    }



    /**
     * Link-opening helpers that need only a Context, usable without an instance.
     */
    companion object {
        const val INTENT_PREFIX = "intent://"
        const val GOOGLE_MARKET_PREFIX = "market://"
        /**
         * Same launch as openInBrowser, but failures are only logged, with no crash report.
         */
        fun openBrowser(url: String, context: Context) {
            try {
                AppLogger.i("WebInterface", "openInBrowser + -> $url")
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (e: Exception) {
                AppLogger.e("WebAppInterface", "Error opening URL in browser: ${e.message}")
            }
        }

        /**
         * Builds the Intent from an intent: URI string, then adds BROWSABLE and clears component
         * and selector, so the target is resolved from action, data and categories rather than
         * from a class named in the string.
         */
        fun openIntentUrl(intentUrl: String, context: Context) {
            try {
                val intent = Intent.parseUri(intentUrl, Intent.URI_INTENT_SCHEME).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    component = null
                    selector = null
                }
                context.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
                AppLogger.e("WebAppInterface", "Error opening URL in webview: ${e.message}")
            }
        }

        /**
         * Only starting the activity is guarded; an unresolvable market link is logged and
         * dropped.
         */
        fun openPlayStore(marketUrl: String, context: Context) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
                AppLogger.e("WebAppInterface", "Error: ${e.message}")
            }
        }
    }
}
