/*
 * Loads ads for a placement and ad unit type on a background coroutine, then reports the outcome
 * to listener callbacks on the main thread. loadByAdUnit and getECPM both lead into handleAdUnit.
 * Under a shared mutex, handleAdUnit checks connectivity, builds an Ad model for the unit type and
 * fetches apps through the SDK repository. It then stores the config, raw response, postback and
 * params, and filters the stored apps. getFilteredAds and getNextApp choose the app to report,
 * with getNextApp indexing the filtered list by a value kept in the repository's web cache. The
 * loading and filtering methods first check that AppnextSDK.instance is initialized and stop early
 * otherwise.
 */
package com.appnext.nexdk.adapter

import android.content.Context
import android.util.Log
import com.appnext.adunits.banner.BannerAdModel
import com.appnext.adunits.banner.LoadFinished
import com.appnext.adunits.nativeads.NativeAdModel
import com.appnext.adunits.suggestedbanner.SuggestedBannerAdModel
import com.appnext.core.Ad
import com.appnext.core.AppnextError
import com.appnext.core.UserCallbacks
import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.callbacks.AdCallbacks
import com.appnext.nexdk.callbacks.AdLoadErrorCallbacks
import com.appnext.nexdk.callbacks.InternalEcpmCallback
import com.appnext.nexdk.data.network.adunits.suggestedappswider.models.AppsConfigHolder
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.data.repository.sendReport
import com.appnext.nexdk.domain.model.AdUnitType
import com.appnext.nexdk.domain.model.AppnextNativeApp
import com.appnext.nexdk.domain.model.LightApp
import com.appnext.nexdk.domain.usercases.FilterAppsUseCase
import com.appnext.nexdk.domain.usercases.FilterNativeAppsUseCase
import com.appnext.nexdk.utils.AppNextApiParamsProvider
import com.appnext.nexdk.utils.convertToECPM
import com.appnext.nexdk.utils.fixPostbackUrl
import com.appnext.nexdk.utils.isNetworkAvailable
import com.appnext.suggestedappswider.AppnextSuggestedAppsWiderAdModel
import com.appnext.suggestedappswider.AppnextSuggestedAppsWiderDataContainerImpl
import com.appnext.suggestedappswider.AppnextSuggestedAppsWiderLoaderCallbacks
import com.appnext.suggestedappswider.AppnextSuggestedAppsWiderView
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * All state and entry points live in the companion object, so every load shares one coroutine
 * scope and one mutex.
 */
class NexDKAdapter {
    companion object {
        /**
         * Work runs on the IO dispatcher under a SupervisorJob, so one failed child coroutine does
         * not cancel the other loads or reports on this scope.
         */
        private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        /**
         * Held for the whole body of each handleAdUnit coroutine, so loads run one after another
         * and their repository writes never interleave.
         */
        internal val mutex = Mutex()

        /**
         * Starts a load for a caller-facing ad unit. A load only happens when callbacks implements
         * AdLoadErrorCallbacks; null or other callback types make this call return without doing
         * anything.
         */
        internal fun loadByAdUnit(
            context: Context,
            placementId: String = "",
            postback: String = "",
            callbacks: UserCallbacks? = null,
            adUnit: AdUnitType = AdUnitType.None,
            loadFinished: LoadFinished?,
            category: String = "",
            lockCat: String = "",
            sp: String = "",
            sk: String = "",
        ) {
            // Fails fast before anything is queued, giving error-capable callbacks an "SDK not
            // init" error.
            if (AppnextSDK.instance.isInitialized.not()) {
                if (callbacks is AdLoadErrorCallbacks) {
                    callbacks.onAdsLoadedError(AppnextError("SDK not init"))
                }

                AppLogger.e("Appnext", "SDK not Initilized loadByAdUnit")
                return
            }

            // The same callbacks object later gets success through AdCallbacks or
            // AppnextSuggestedAppsWiderLoaderCallbacks checks inside handleAdUnit.
            if (callbacks is AdLoadErrorCallbacks) {
                try {
                    handleAdUnit(
                        callbacks = callbacks,
                        placementId = placementId,
                        context = context,
                        postback = postback,
                        adUnit = adUnit,
                        loadFinished = loadFinished,
                        category = category,
                        lockCat = lockCat,
                        sp = sp,
                        sk = sk
                    )
                } catch (t: Throwable) {
                    // Only throws from the synchronous part of handleAdUnit reach this catch,
                    // because its coroutine handles its own failures. The report is sent on the
                    // background scope and no callback is fired.
                    scope.launch {
                        sendReport(
                            CrashReport(
                                apiCall = "NexDKAdapter_loadByAdUnit",
                                exception = t.localizedMessage.toString()
                            )
                        )
                    }
                }

            }
        }

        /**
         * Runs the same load pipeline with no user callbacks, so the result reaches only
         * internalEcpmCallback. The postback passed on is empty, which makes handleAdUnit clear
         * any postback stored for this unit and placement.
         */
        internal fun getECPM(
            context: Context,
            placementId: String,
            adUnit: AdUnitType = AdUnitType.None,
            internalEcpmCallback: InternalEcpmCallback?,
            category: String = "",
            lockCat: String = "",
            sp: String = "",
            sk: String = ""
        ) {
            try {

                handleAdUnit(
                    callbacks = null,
                    placementId = placementId,
                    context = context,
                    postback = "",
                    adUnit = adUnit,
                    loadFinished = null,
                    internalEcpmCallback = internalEcpmCallback,
                    category = category,
                    lockCat = lockCat,
                    sp = sp,
                    sk = sk
                )
            } catch (t: Throwable) {
                // A failure here is only logged at debug level: no crash report is sent and
                // internalEcpmCallback is not told.
                AppLogger.d("EX", "getECPM")

            }
        }

        /**
         * Shared worker for both entry points. It returns at once after launching, and every
         * outcome arrives later on the main thread through callbacks, internalEcpmCallback or
         * loadFinished.
         */
        private fun handleAdUnit(
            callbacks: UserCallbacks? = null,
            placementId: String,
            context: Context,
            postback: String = "",
            adUnit: AdUnitType,
            loadFinished: LoadFinished? = null,
            internalEcpmCallback: InternalEcpmCallback? = null,
            category: String = "",
            lockCat: String = "",
            sp: String = "",
            sk: String = ""
        ) {
            // Checked before launching, so an uninitialized SDK never takes the mutex.
            if (AppnextSDK.instance.isInitialized.not()) {

                AppLogger.e("Appnext", "SDK not Initilized handleAdUnit")
                return
            }
            AppLogger.logTimerEvent("handleAdUnit")

            scope.launch {
                // withLock releases the mutex on every exit from this block, including the early
                // return@launch paths and thrown exceptions.
                mutex.withLock {
                    try {
                        // Connectivity is checked before any fetch. Offline, both callback kinds
                        // receive "Connection Error" and nothing is stored or cleared.
                        if (isNetworkAvailable(context).not()) {
                            withContext(Dispatchers.Main) {
                                try {
                                    if (callbacks is AdLoadErrorCallbacks) {
                                        callbacks.onAdsLoadedError(generateAppnextError("Connection Error"))
                                    }
                                    internalEcpmCallback?.onFail(generateAppnextError("Connection Error"))
                                } catch (t: Throwable) {
                                    sendReport(
                                        CrashReport(
                                            apiCall = "NexDKAdapter_handleSuggestedAppsAdUnit",
                                            exception = t.message.toString()
                                        )
                                    )

                                }
                            }
                            // Leaves the locked block; the launched coroutine then ends with no
                            // further work.
                            return@withLock
                        }
                        AppLogger.logTimerEvent("before getConfig")

                        // Read again once the lock is held, since a queued load may run long after
                        // handleAdUnit was called.
                        if (AppnextSDK.instance.isInitialized.not()) {

                            AppLogger.e("Appnext", "SDK not Initilized handleAdUnit2")

                            return@withLock
                        }
                        AppLogger.logTimerEvent("after getConfig")

                        // The Ad model decides the request and is reused later for the params
                        // signature, the saved current response and the getNextApp cache key. The
                        // banner, suggested-banner and native models receive category, lockCat, sp
                        // and sk. The suggested-apps models receive only placement and unit type.
                        val ad: Ad =  when (adUnit) {
                            AdUnitType.SuggestedApps -> {
                                // Called on the view class rather than on an instance, so the last
                                // load sets this value for every view with no placement attribute.
                                AppnextSuggestedAppsWiderView.placementId = placementId
                                AppnextSuggestedAppsWiderAdModel(
                                    placementId = placementId,
                                    adUnitType = adUnit,
                                )
                            }

                            // The three banner sizes share one model type and differ only by the
                            // adUnit value passed in.
                            AdUnitType.MediumRectangle, AdUnitType.SmallBanner, AdUnitType.LargeBanner -> {
                                BannerAdModel(
                                    placementId,
                                    adUnit,
                                    category,
                                    lockCat,
                                    sp,
                                    sk,
                                )
                            }

                            AdUnitType.SuggestedAppsBanner -> {
                                SuggestedBannerAdModel(
                                    placementId,
                                    adUnit,
                                    category,
                                    lockCat,
                                    sp,
                                    sk,
                                )
                            }

                            AdUnitType.NativeAds -> {
                                NativeAdModel(
                                    placementId,
                                    adUnit,
                                    category,
                                    lockCat,
                                    sp,
                                    sk,
                                )
                            }

                            // Builds the same model as SuggestedApps but leaves the view's shared
                            // placement id untouched.
                            AdUnitType.None -> {
                                AppnextSuggestedAppsWiderAdModel(placementId = placementId, adUnitType = adUnit)
                            }
                        }


                        // The result carries an errorObject, a successObject response string and
                        // an isFromNetwork flag telling a network answer from a cached one.
                        val result = AppnextSDK.instance.sdkRepository.fetchApps(ad)
                        AppLogger.logTimerEvent("after fetchApps")

                        // An error result ends the load before anything is stored. If errorObject
                        // exists but its error text is null, no callback fires at all.
                        if (result.errorObject != null) {
                            return@launch withContext(Dispatchers.Main) {
                                try {
                                    result.errorObject?.error?.let {
                                        if (callbacks is AdLoadErrorCallbacks) {
                                            callbacks.onAdsLoadedError(generateAppnextError(it))
                                        }
                                        internalEcpmCallback?.onFail(generateAppnextError(it))
                                    }
                                } catch (t: Throwable) {
                                    sendReport(
                                        CrashReport(
                                            apiCall = "NexDKAdapter_handleSuggestedAppsAdUnit",
                                            exception = t.message.toString()
                                        )
                                    )

                                }
                            }
                        }

                        val appsResponse = result.successObject

                        // Covers both a null and an empty response string; both report "No Ads"
                        // and skip all storage.
                        if (appsResponse.isNullOrEmpty()) {
                            return@launch withContext(Dispatchers.Main) {
                                try {

                                    if (callbacks is AdLoadErrorCallbacks) {
                                        callbacks.onAdsLoadedError(generateAppnextError("No Ads"))
                                    }
                                    internalEcpmCallback?.onFail(generateAppnextError("No Ads"))
                                } catch (t: Throwable) {
                                    sendReport(
                                        CrashReport(
                                            apiCall = "NexDKAdapter_handleSuggestedAppsAdUnit",
                                            exception = t.message.toString()
                                        )
                                    )

                                }
                            }
                        }
                        // Logging is wrapped so a failure building or writing the long message
                        // cannot abort the load.
                        try {
                            AppLogger.logLongMessage(
                                "APP_RESPONSE", "source = " + (if (result.isFromNetwork) "NETWORK" else "CACHE") + " response = " + appsResponse
                            )
                        } catch (t: Throwable) {
                        }

                        // Malformed JSON throws here. The outer catch then sends a report and
                        // gives the callbacks "Internal error".
                        val configHolder = Gson().fromJson(appsResponse, AppsConfigHolder::class.java)

                        //save config data
                        AppnextSDK.instance.sdkRepository.saveConfigData(configHolder.config)

                        // Save the full JSON response
                        AppnextSDK.instance.sdkRepository.saveApps(appsResponse, adUnit, placementId)

                        AppLogger.logTimerEvent("after saveApps")

                        // getFilteredAds reads back the apps that saveApps just stored for this
                        // unit and placement, so the save must come first.
                        val filteredApps = getFilteredAds(
                            context = context,
                            adUnit = adUnit,
                            placementId = placementId
                        )
                        AppLogger.logTimerEvent("after filtered apps")


                        // Returning here skips the postback and params steps below, so values
                        // stored by an earlier load for this unit and placement stay in place.
                        if (filteredApps.isEmpty()) {
                            return@launch withContext(Dispatchers.Main) {
                                try {

                                    if (callbacks is AdLoadErrorCallbacks) {
                                        callbacks.onAdsLoadedError(generateAppnextError("No Ads"))
                                    }
                                    internalEcpmCallback?.onFail(generateAppnextError("No Ads"))
                                } catch (t: Throwable) {
                                    sendReport(
                                        CrashReport(
                                            apiCall = "NexDKAdapter_handleSuggestedAppsAdUnit",
                                            exception = t.message.toString()
                                        )
                                    )

                                }
                            }
                        }

                        // A blank postback clears the stored one. Otherwise the value passes
                        // through fixPostbackUrl and the adjusted URL is stored per unit and
                        // placement.
                        if (postback.isNullOrEmpty()) {
                            AppnextSDK.instance.sdkRepository.clearPostBack(adUnit, placementId)
                        } else {
                            val postbackUrl = fixPostbackUrl(postback)
                            AppnextSDK.instance.sdkRepository.savePostback(postbackUrl, adUnit, placementId)
                            AppLogger.d("TEST", "postback = $postbackUrl")
                        }

                        // Stores the Ad's signature when the model reports params, otherwise
                        // clears any earlier params for this unit and placement.
                        if (ad.containsParams()) {
                            AppnextSDK.instance.sdkRepository.saveParams(ad.signature(), adUnit, placementId)
                        } else {
                            AppnextSDK.instance.sdkRepository.clearParams(adUnit, placementId)

                        }
                        // Only network results are saved as the current response, so a cache hit
                        // leaves the saved response as it was.
                        if (result.isFromNetwork) {
                            AppnextSDK.instance.sdkRepository.saveCurrentResponse(ad, appsResponse)
                        }
                        // Called on the IO coroutine, before the switch to the main thread and
                        // before any success callback.
                        loadFinished?.onLoadFinished()


                        withContext(Dispatchers.Main) {
                            // The suggested-apps unit types deliver an eCPM container when the
                            // callbacks support it; all other cases use the plain success callback
                            // plus internalEcpmCallback.
                            if (adUnit == AdUnitType.SuggestedApps || adUnit == AdUnitType.SuggestedAppsBanner) {
                                // This branch gives the eCPM only to callbacks;
                                // internalEcpmCallback is not called here. getECPM passes null
                                // callbacks, so it always takes the else branch.
                                if (callbacks is AppnextSuggestedAppsWiderLoaderCallbacks) {
                                    try {
                                        val appToUse = getNextApp(filteredApps, ad)
                                        val ecpm = appToUse.convertToECPM()
                                        Log.d(
                                            "SDKRepo",
                                            "Using app ${appToUse.androidPackage} with eCPM = $ecpm"
                                        )

                                        callbacks.onAdsLoadedSuccessfully(
                                            AppnextSuggestedAppsWiderDataContainerImpl(ecpm)
                                        )
                                    } catch (e: Exception) {
                                        // A failure choosing the app or converting the eCPM
                                        // becomes an "Internal error" on the same callbacks
                                        // object, followed by a crash report.
                                        callbacks.onAdsLoadedError(generateAppnextError("Internal error"))
                                        val errorMessage = e.message ?: "Unknown error"
                                        sendReport(
                                            CrashReport(
                                                apiCall = "NexDKAdapter_handleSuggestedAppsAdUnit",
                                                exception = errorMessage
                                            )
                                        )
                                    }
                                } else {
                                    if (callbacks is AdCallbacks) {

                                        callbacks.onAdsLoadedSuccessfully()
                                    }
                                    // filteredApps is non-empty here because the empty case
                                    // returned earlier, so getNextApp can index it.
                                    val appToUse = getNextApp(filteredApps, ad)
                                    internalEcpmCallback?.onSuccess(appToUse)
                                }
                            } else {
                                if (callbacks is AdCallbacks) {
                                    callbacks.onAdsLoadedSuccessfully()
                                }
                                val appToUse = getNextApp(filteredApps, ad)
                                internalEcpmCallback?.onSuccess(appToUse)
                            }
                        }
                    } catch (t: Throwable) {

                        // Catches failures from anywhere in the locked body, including JSON
                        // parsing, repository calls and exceptions rethrown out of the main-thread
                        // blocks above.
                        sendReport(
                            CrashReport(
                                apiCall = "handleSuggestedAppsAdUnit",
                                exception = t.message.toString()
                            )
                        )
                        withContext(Dispatchers.Main) {
                            // runCatching drops any exception thrown by the callbacks here, so it
                            // cannot escape the launched coroutine.
                            runCatching {
                                if (callbacks is AdLoadErrorCallbacks) {
                                    callbacks.onAdsLoadedError(generateAppnextError("Internal error"))
                                }
                                internalEcpmCallback?.onFail(generateAppnextError("Internal error"))
                            }
                        }
                    }
                }
            }
        }

        /**
         * Picks one app from a non-empty list using an index read from the repository's web cache.
         * A missing or non-numeric value gives 0, and an index past the end wraps to 0. For
         * example, with two apps a cached "1" picks the second app, while a cached "5" picks the
         * first.
         */
        internal fun getNextApp(filteredApps: List<LightApp>, ad: Ad): LightApp {

            // The key joins placement id and AUID with an underscore, so each placement and unit
            // pair keeps its own index.
            val key = "${ad.placementID}_${ad.AUID}"
            val cacheValue = AppnextSDK.instance.sdkRepository.getWebCache(key)
            var cacheIndex = cacheValue.toIntOrNull() ?: 0
            if (cacheIndex >= filteredApps.size) {
                cacheIndex = 0
            }
            return filteredApps[cacheIndex]
        }

        /**
         * Wraps a message in AppnextError so every error path builds its errors the same way.
         */
        internal fun generateAppnextError(msg: String) = AppnextError(msg)

        /**
         * Filters the apps stored for this unit and placement. FilterAppsUseCase returns a pair:
         * the first list is returned to the caller, and the second is recorded and reported. Any
         * failure gives an empty list, which handleAdUnit turns into "No Ads".
         */
        internal fun getFilteredAds(context: Context, adUnit: AdUnitType, placementId: String): List<LightApp> {
            try {

                if (AppnextSDK.instance.isInitialized.not()) {

                    AppLogger.e("Appnext", "SDK not Initilized getFilteredAds")
                    return emptyList()
                }
                val appsLight = AppnextSDK.instance.sdkRepository.getAppsLight(adUnit, placementId)
                val filterResult = FilterAppsUseCase(
                    appsLight,
                    context
                ).execute()

                val apps = filterResult.first
                val filteredApps = filterResult.second

                // Stores only package names, as a JSON array such as ["a.b","c.d"], under this
                // unit and placement.
                AppnextSDK.instance.sdkRepository.saveFilteredApps(Gson().toJson(filteredApps.map { it.androidPackage }), adUnit, placementId)


                // Fire-and-forget: the method returns the apps without waiting for the event, and
                // the GAID lookup runs on the IO dispatcher.
                scope.launch(Dispatchers.IO) {
                    try {

                        if (AppnextSDK.instance.isInitialized.not()) {

                            AppLogger.e("Appnext", "SDK not Initilized getFilteredAds")
                            return@launch
                        }
                        AppnextSDK.instance.sdkRepository.sendBnsEvent(
                            AppNextApiParamsProvider.getGaid(context),
                            filteredApps.mapNotNull { if (it.bannerId.isNotBlank()) it.bannerId else null }
                        )
                    } catch (t: Throwable) {
                        sendReport(
                            CrashReport(
                                apiCall = "NexDKAdapter_getFilteredAds",
                                exception = t.message.toString()
                            )
                        )
                    }
                }
                return apps
            } catch (t: Throwable) {
                // The crash report is sent from GlobalScope on IO rather than from this class's
                // scope, and the caller still gets an empty list at once.
                GlobalScope.launch(Dispatchers.IO) {
                    sendReport(
                        CrashReport(
                            apiCall = "NexDKAdapter_getFilteredAds",
                            exception = t.message.toString()
                        )
                    )
                }
                return emptyList()
            }

        }

        /**
         * Public counterpart of getFilteredAds for native apps. It returns the first list from
         * FilterNativeAppsUseCase and stores nothing, sends no banner event and takes no mutex.
         */
        fun getNativeFilteredAds(context: Context, adUnit: AdUnitType, placementId: String): List<AppnextNativeApp> {
            try {

                if (AppnextSDK.instance.isInitialized.not()) {

                    AppLogger.e("Appnext", "SDK not Initilized getFilteredAds")
                    return emptyList()
                }

                val nativeApps = AppnextSDK.instance.sdkRepository.getNativeApp(adUnit, placementId)

                return FilterNativeAppsUseCase(
                    nativeApps,
                    context
                ).execute().first
            } catch (t: Throwable) {
                // Failures here are reported under the same apiCall label as getFilteredAds, so
                // the two cannot be told apart in the report.
                GlobalScope.launch(Dispatchers.IO) {
                    sendReport(
                        CrashReport(
                            apiCall = "NexDKAdapter_getFilteredAds",
                            exception = t.message.toString()
                        )
                    )
                }
                return emptyList()
            }


        }

    }
}
