/*
 * Serves as the data layer between the SDK's ad units and its storage and network. fetchApps
 * returns offers either from a time-limited SharedPreferences cache keyed by placement and ad unit
 * type, or from the offers API. The cache is filled only when a caller passes the chosen response
 * to saveCurrentResponse, which also stamps the time of the call. A second preference file holds
 * string entries for the web layer under one lock, and a fresh network fetch erases the entries
 * tied to that placement. Most other methods pass through to IDataProvider, send analytics, BNS
 * and crash reports, or fire native-ad impression and click URLs and open the store or browser.
 */
package com.appnext.nexdk.data.repository

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import com.appnext.core.Ad
import com.appnext.core.gen.GenderManager
import com.appnext.core.gen.GenderParams
import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.analytics.api.AppNextAnalyticsAPI
import com.appnext.nexdk.analytics.cache.roomentity.AnalyticsEvent
import com.appnext.nexdk.analytics.cache.roomentity.toPayload
import com.appnext.nexdk.data.network.AppNextAPI
import com.appnext.nexdk.data.network.adunits.suggestedappswider.models.SuggestAppsConfigResponse
import com.appnext.nexdk.data.network.adunits.suggestedappswider.models.SuggestedAppsConfigSharedData
import com.appnext.nexdk.data.network.adunits.suggestedappswider.models.UpdateInfo
import com.appnext.nexdk.data.network.bns.AdminServiceAPI
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.domain.model.AdUnitType
import com.appnext.nexdk.domain.model.AppnextNativeApp
import com.appnext.nexdk.domain.model.LightApp
import com.appnext.nexdk.domain.model.LightAppResponse
import com.appnext.nexdk.domain.model.NativeAdsCache
import com.appnext.nexdk.domain.model.NativeAppCacheResponse
import com.appnext.nexdk.domain.model.NativeAppResponse
import com.appnext.nexdk.domain.model.networkmodels.ErrorMessage
import com.appnext.nexdk.domain.model.networkmodels.Result
import com.appnext.nexdk.domain.usercases.FilterAppsUseCase
import com.appnext.nexdk.presentation.ui.jsinterface.WebAppInterface
import com.appnext.nexdk.sharedpref.IDataProvider
import com.appnext.nexdk.update.ZipVersionManager
import com.appnext.nexdk.utils.AppNextApiParamsProvider
import com.appnext.nexdk.utils.getHeadersUrlEncoded
import com.appnext.nexdk.utils.converters.impl.AnalyticsResponseConverter
import com.appnext.nexdk.utils.converters.impl.BnsResponseConverter
import com.appnext.nexdk.utils.converters.impl.CrashReportResponseConverter
import com.appnext.nexdk.utils.converters.impl.ResponseConverter
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Holds one preference file for offers and config and another for web-layer entries, both private
 * to the app. Network failures are caught inside each method and come back as error results or
 * false rather than as thrown exceptions.
 */
class SdkRepository(
    val context: Context,
    private val dataSource: IDataProvider,
    private val webAppInterface: WebAppInterface,
    val baseApi: AppNextAPI,
    private val appNextAnalyticsApi: AppNextAnalyticsAPI,
    private val adminServiceAPI: AdminServiceAPI
) {

    /**
     * Background scope for fire-and-forget crash reports. The SupervisorJob keeps one failing
     * report coroutine from cancelling the others or the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Holds cached offer JSON, last-call timestamps, the cache window in milliseconds, update info
     * and the config shared data, all under the keys in the companion object.
     */
    private val sharedPreferencesCache =
        context.getSharedPreferences("sharedPrefsCache", Context.MODE_PRIVATE)

    /**
     * Free-form key/value store written and read by the web layer through setWebCache and
     * getWebCache.
     */
    private val sharedPreferencesWebCache =
        context.getSharedPreferences("sharedPrefsWebCache", Context.MODE_PRIVATE)
    private val zipVersionManager = ZipVersionManager(context)
    /**
     * Last Ad passed to fetchApps. It can be read from outside but is only written here.
     */
    var currentAd: Ad? = null
        private set
    private var suggestAppsConfig: Result<SuggestAppsConfigResponse>? = null

    // Guards every access to sharedPreferencesWebCache.
    private val webCacheLock = Any()


    /**
     * Fetches offers with the gender parameters and device and app details and converts the
     * response. It yields a result flagged as from the network only when the code is 200 and the
     * body is non-empty. lastCall and cacheValue are used only for the log line.
     */
    private suspend fun getResultFromNetwork(
        ad: Ad,
        lastCall: Long,
        cacheValue: Long
    ): Result<String> {
        AppLogger.d("APPS DATA", "Getting data from network")
        AppLogger.logTimerEvent("before getGenData")
        // Computed before the request because its counts and category map travel as request
        // parameters. When it is null, those four parameters are sent as null.
        val genData = getGenData()
        AppLogger.logTimerEvent("after getGenData")

        AppLogger.logTimerEvent("before getOffers Api")
        AppLogger.i("fetch apps", "ad = $ad")
        return try {
            val response = baseApi.getOffers(
                context.getHeadersUrlEncoded(),
                zipVersionManager.htmlReturnVersion,
                ad.placementID,
                ad.TID,
                ad.VID,
                ad.categories,
                ad.specificCategories,
                ad.sp,
                ad.sk,
                AppNextApiParamsProvider.getGaid(context),
                AppNextApiParamsProvider.getDevice(),
                Build.VERSION.SDK_INT,
                AppNextApiParamsProvider.getConnectionLevel(context),
                AppNextApiParamsProvider.getSystemLanguage(),
                AppNextApiParamsProvider.getDcc(context),
                context.packageName,
                genData?.maleCount,
                genData?.femaleCount,
                genData?.appCount,
                genData?.categoriesMap,
                ad.AUID,
            )
            // Runs once the request has returned without throwing and before the body is checked.
            // Any web-cache key that contains "placementID_AUID" is dropped, so an empty or failed
            // conversion still clears that placement's web entries.
            clearWebCache("${ad.placementID}_${ad.AUID}")
            AppLogger.logTimerEvent("after getOffers Api")
            // A null response throws here. The catch below then turns it into the same "No Ads"
            // result as any other failure.
            val res = ResponseConverter.convert(response!!)
            AppLogger.logTimerEvent("after getOffers Api convert")
            // Example: code 200 with an empty body gives "No Ads", and code 500 gives "Internal
            // error". In both cases successObject is left unset, so callers must check
            // errorObject.
            if (res.code == 200 && res.successObject?.isNotEmpty() == true) {
                // Dividing by 60 and then by 1000 turns milliseconds into whole minutes. For
                // example, 1,500,000 ms becomes 25 min.
                AppLogger.i("Caching", " Returned apps from network passed: ${(System.currentTimeMillis() - lastCall) / 60 / 1000} min  threshold: ${cacheValue / 60 / 1000} min")
                res.apply { isFromNetwork = true }
            } else {
                Result<String>().apply {
                    errorObject = if (res.code == 200) ErrorMessage("No Ads") else ErrorMessage("Internal error")
                }
            }
        } catch (t: Throwable) {
            // Catches every Throwable, including the null response above. The report runs on the
            // repository scope, so the caller gets its result without waiting for the report.
            AppLogger.logTimerEvent("getOffers Api crash ${t.message}")
            scope.launch {
                sendReport(
                    CrashReport(
                        apiCall = "fetchApps",
                        exception = t.message.toString(),
                    )
                )
            }
            Result<String>().apply { errorObject = ErrorMessage("No Ads") }
        }
    }

    /**
     * Returns the stored offers only while the last saved call is younger than cacheValue. It
     * returns null when the window has passed or nothing is stored, and fetchApps then falls back
     * to the network.
     */
    private fun getResultFromCache(
        lastCall: Long,
        cacheValue: Long,
        ad: Ad
    ): Result<String>? {
        // A missing timestamp reads as 0, so the age equals the current epoch time and always
        // exceeds any realistic window. For example, with a 10,800,000 ms window and a save
        // 2,000,000 ms ago, the cache is used.
        if (System.currentTimeMillis() - lastCall < cacheValue) {
            AppLogger.logTimerEvent("getResultFromCache before get string")
            val cache = sharedPreferencesCache.getString(
                "$CACHED_APPS${ad.placementID}${ad.adUnitType}", ""
            )
            AppLogger.logTimerEvent("getResultFromCache after get string")
            if (cache != null && cache.isNotEmpty()) {
                AppLogger.i("Caching", " Returned apps for placementId:${ad.placementID} auid:${ad.adUnitType} from cache passed: ${(System.currentTimeMillis() - lastCall) / 60 / 1000} min  threshold: ${cacheValue / 60 / 1000} min")
                // Builds a successful result with code 200 from the raw cached string.
                // isFromNetwork is not set here, which lets callers tell cache hits from fresh
                // data.
                return Result(cache, null, 200, null)
            }
        }
        AppLogger.i("Caching", " No apps found in cache for placementId:${ad.placementID}")
        return null
    }

    private fun getParams(auid: AdUnitType, placementId: String): String {
        return dataSource.getParams(auid, placementId)
    }

    /**
     * Parses the stored native-ads JSON. Any parse error, including a null parse result whose apps
     * access then throws, yields an empty list, so callers see "no apps" rather than an exception.
     */
    private fun getNativeAppCache(adUnitType: AdUnitType, placementID: String): List<NativeAdsCache> {
        return try {
            val rawDataFromDataStore = dataSource.getAppsNew(adUnitType, placementID)
            Gson().fromJson(rawDataFromDataStore, NativeAppCacheResponse::class.java).apps
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Reads the stored config to drive GenderManager. When nCluster was never saved or is null, 3
     * clusters are used.
     */
    private suspend fun getGenData(): GenderParams? {
        val suggestedAppsConfigSharedData = getSuggestedAppsConfigSharedData()

        return GenderManager.getGenderParams(
            context,
            suggestedAppsConfigSharedData.dlEnable,
            suggestedAppsConfigSharedData.scoreRefreshTimeMin,
            suggestedAppsConfigSharedData.nCluster ?: 3,
            suggestedAppsConfigSharedData.dlUrl
        )
    }

    /**
     * commit() writes synchronously, so a getWebCache that follows on another thread and waits on
     * the same lock sees the new value. Write errors are only logged.
     */
    fun setWebCache(key: String, value: String) {
        synchronized(webCacheLock) {
            AppLogger.d("SDKRepo", "setWebCache key = $key value = $value")
            try {
                sharedPreferencesWebCache
                    .edit()
                    .putString(key, value)
                    .commit()
            } catch (e: Throwable) {
                AppLogger.d("WebInterface", e.toString())
            }
        }
    }

    /**
     * Returns an empty string both for a missing key and for any failure, so callers cannot tell
     * the two apart.
     */
    fun getWebCache(key: String): String {
        return synchronized(webCacheLock) {
            try {
                AppLogger.d("SDKRepo", "getWebCache key = $key")
                sharedPreferencesWebCache.getString(key, "") ?: ""
            } catch (e: Throwable) {
                AppLogger.d("SDKRepo", e.toString())
                ""
            }
        }
    }

    /**
     * Matches by substring rather than by exact key, so every key containing uid anywhere is
     * removed. The keys are collected first and removed through one editor, which is applied
     * asynchronously.
     */
    private fun clearWebCache(uid: String) {
        synchronized(webCacheLock) {
            AppLogger.d("SDKRepo", "clearWebCache for :$uid")
            try {
                val editor = sharedPreferencesWebCache.edit()
                val keysToRemove = sharedPreferencesWebCache.all.keys.filter { key ->
                    key.contains(uid)
                }

                keysToRemove.forEach { key ->
                    editor.remove(key)
                    AppLogger.d("SDKRepo", "remove key :$key")
                }
                editor.apply()
            } catch (e: Throwable) {
                AppLogger.d("WebInterface", e.toString())
            }
        }
    }

    /**
     * Fires a GET and does not wait for it. GlobalScope ties the request to no lifecycle, so it
     * outlives the caller. Only failures produce a crash report.
     */
    private fun sendGetRequest(url: String) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                baseApi.get(url)
            } catch (e: Exception) {
                sendReport(
                    CrashReport(
                        apiCall = "sendGetRequest_execute",
                        exception = e.message.toString(),
                    )
                )
            }
        }
    }

    /**
     * Opens the deep link only when Google Play services report SUCCESS. Otherwise it only logs
     * and does nothing, with no fallback to the browser.
     */
    private fun openStore(deepLink: String) {
        try {

            AppLogger.i("CLICK", "openDeepLink + -> $deepLink")
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)).apply {
                    // NEW_TASK is required because the context here need not be an Activity, and
                    // Android refuses to start an activity from a non-Activity context without
                    // this flag.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } else {
                AppLogger.d("CLICK", "no google services on device")
            }

        } catch (e: Exception) {
            AppLogger.e("CLICK", "Error: ${e.message}")
            GlobalScope.launch(Dispatchers.IO) {
                sendReport(
                    CrashReport(
                        apiCall = "SDKRepository_openStore",
                        exception = e.localizedMessage.toString(),
                    )
                )
            }
        }
    }

    /**
     * Same intent flow as openStore but with no Play services check. Failures are logged and
     * reported instead of thrown.
     */
    private fun openInBrowser(url: String) {
        try {
            AppLogger.i("CLICK", "openInBrowser + -> $url")

            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            AppLogger.e("CLICK", "Error opening URL in browser: ${e.message}")
            GlobalScope.launch(Dispatchers.IO) {
                sendReport(
                    CrashReport(
                        apiCall = "openInBrowser",
                        exception = e.localizedMessage.toString(),
                    )
                )
            }
        }
    }

    /**
     * Records the ad as currentAd before any lookup. The cache is consulted only when
     * ad.shouldGetCache approves the stored params for this ad unit and placement. This method
     * never writes the cache itself, so saveCurrentResponse must be called for later calls to hit
     * it.
     */
    suspend fun fetchApps(ad: Ad): Result<String> {
        currentAd = ad
        val lastCall: Long =
            sharedPreferencesCache.getLong("$LAST_APPS_CALL${ad.placementID}${ad.adUnitType}",
                0L)
        // The window comes from saveConfigData. Until a config is saved it defaults to 10,800,000
        // ms, which is 180 minutes.
        val cacheValue: Long =
            sharedPreferencesCache.getLong(CACHED_APPS_TIME, CACHED_APPS_DEFAULT)
        val shouldGetCache = ad.shouldGetCache(getParams(ad.adUnitType, ad.placementID))

        return if (shouldGetCache) {
            getResultFromCache(lastCall, cacheValue, ad)
                ?: getResultFromNetwork(ad, lastCall, cacheValue)
        } else {
            getResultFromNetwork(ad, lastCall, cacheValue)
        }
    }

    /**
     * Writes the response and the current time under keys that match the ones getResultFromCache
     * and fetchApps read. Both writes are applied asynchronously through separate editors.
     */
    fun saveCurrentResponse(ad: Ad, response: String) {
        AppLogger.d("CACHE", "saving response cache for ad = ${ad.placementID} type = ${ad.adUnitType}")
        sharedPreferencesCache.edit()
            .putString("$CACHED_APPS${ad.placementID}${ad.adUnitType}", response).apply()
        sharedPreferencesCache.edit().putLong("$LAST_APPS_CALL${ad.placementID}${ad.adUnitType}",
            System.currentTimeMillis()).apply()
    }

    /**
     * Gson returns null for the empty default string, so a missing entry gives a default
     * UpdateInfo. Malformed JSON gives the same default through the catch.
     */
    suspend fun getUpdateInfo(): UpdateInfo {
        return try {
            val updateInfoStr = sharedPreferencesCache.getString(CACHED_UPDATE_INFO, "")
            Gson().fromJson(
                updateInfoStr,
                UpdateInfo::class.java
            ) ?: UpdateInfo()
        } catch (e: Exception) {
            UpdateInfo()
        }

    }

    /**
     * Turns the config's minutes and seconds into the milliseconds that the rest of the class
     * compares against. For example, adsCachingTimeMinutes = 60 is stored as 3,600,000 and
     * webViewTimeout = 15 as 15,000. Any exception stops the remaining writes silently, so a later
     * field may stay stale while an earlier one has already changed.
     */
    fun saveConfigData(config: SuggestAppsConfigResponse) {
        try {
            sharedPreferencesCache.edit().putLong(CACHED_APPS_TIME,
                config.adsCachingTimeMinutes.toLong() * 60 * 1000).apply()

            val updateInfoStr = Gson().toJson(config.updateInfo)
            sharedPreferencesCache.edit().putString(CACHED_UPDATE_INFO, updateInfoStr).apply()
            sharedPreferencesCache.edit().putString(CONFIG_SHARED_DATA, Gson().toJson(
                SuggestedAppsConfigSharedData(
                    config.webViewTimeout.toLong() * 1000,
                    config.urlAppProtection,
                    config.shouldReportAnalytics,
                    config.dlEnable,
                    config.scoreRefreshTimeMin,
                    config.nCluster,
                    config.dlUrl,
                )
            )).apply()
        } catch (_: Exception) {

        }

    }

    /**
     * Builds the payload from the event and the device context, posts it, and converts the reply.
     * Any failure, including a null response, becomes an error result carrying the exception's
     * localized message, and a crash report is launched in the background.
     */
    suspend fun sendAnalyticsEvent(event: AnalyticsEvent): Result<Boolean> {
        return try {
            val analyticsPayload = event.toPayload(context)
            val response = appNextAnalyticsApi.sendAnalyticsEvent(
                "https://api.example/adminservice.asmx/analytics",
                headers = context.getHeadersUrlEncoded(),
                pid = analyticsPayload.packageId,
                events = analyticsPayload.eventId,
                did = analyticsPayload.gaid,
                time = analyticsPayload.time,
                answer = analyticsPayload.answer,
                action = analyticsPayload.action,
                tid = analyticsPayload.sdkType,
                operator = analyticsPayload.operator,
                osid = analyticsPayload.osVersion,
                brand = analyticsPayload.deviceBrand,
                model = analyticsPayload.deviceModel,
                v_code = analyticsPayload.sdkVersion,
                is_test = analyticsPayload.debugMode,
                session_id = analyticsPayload.sessionId,
                failure_reason = analyticsPayload.failureReason,
                event_counter = analyticsPayload.eventCounter,
                vid = analyticsPayload.newSdkVersion,
                zid = analyticsPayload.sdkZipVersion,
                auid = analyticsPayload.auid,
                layoutId = analyticsPayload.layoutId,
                tidModule = analyticsPayload.module,
                placementId = analyticsPayload.placementId
            )
            AppLogger.d("Appnext Analytics", "Sending event = $analyticsPayload")
            AnalyticsResponseConverter.convert(response!!)
        } catch (t: Throwable) {
            scope.launch {
                sendReport(
                    CrashReport(
                        apiCall = "sendAnalyticsEvent",
                        exception = t.message.toString(),
                    )
                )
            }
            Result<Boolean>().apply {
                errorObject = ErrorMessage(t.localizedMessage)
            }
        }
    }

    /**
     * An empty list returns false before any request is made. Otherwise the ids are joined without
     * spaces, so ["a","b"] is sent as "a,b". Failures are reported and return false.
     */
    suspend fun sendBnsEvent(aid: String, bidsList: List<String>): Boolean {
        return try {
            if (bidsList.isEmpty()) return false

            // Convert list to comma-separated string
            val bidsString = bidsList.joinToString(separator = ",")

            val response = adminServiceAPI.sendBns(
                headers = context.getHeadersUrlEncoded(),
                aid = aid,
                bids = bidsString
            )
            val responseBody = BnsResponseConverter.convert(response!!)

            responseBody.isSuccessful
        } catch (t: Throwable) {
            t.printStackTrace()
            scope.launch {
                sendReport(
                    CrashReport(
                        apiCall = "sendBnsEvent",
                        exception = t.message.toString(),
                    )
                )
            }
            false
        }
    }

    /**
     * Fills in the device id and SDK version on the passed report, so the caller's object is
     * changed. Unlike the other senders, a failure here only prints the stack trace and returns
     * false, with no further report launched.
     */
    suspend fun sendCrashReport(report: CrashReport): Boolean {
        return try {
            report.dId = AppNextApiParamsProvider.getGaid(context)
            report.sdkVersion = "3.0.0.14"
            AppLogger.e("sendCrashReport", report.toString())
            val response = adminServiceAPI.sendCrashReport(
                headers = context.getHeadersUrlEncoded(),
                data = report
            )
            val responseBody = CrashReportResponseConverter.convert(response!!)

            // Check if response is successful
            responseBody.isSuccessful
        } catch (t: Throwable) {
            t.printStackTrace()
            false
        }
    }

    fun provideWebAppInterface() = webAppInterface
    fun getHTML() = ""
    fun setConsent(isConsented: Boolean) = dataSource.setConsent(isConsented)
    fun hasConsent() = dataSource.hasConsent()
    /**
     * The JSON stored here is what getAppsLight, getNativeApp and getNativeAppCache later parse.
     */
    fun saveApps(apps: String, adUnitType: AdUnitType, placementId: String) =
        dataSource.saveAppsNew(apps, adUnitType, placementId)

    fun getFilteredApps(adUnitType: AdUnitType, placementId: String): String {
        return dataSource.getFilterAppsNew(adUnitType , placementId)
    }

    fun saveFilteredApps(filtered: String, adUnitType: AdUnitType, placementId: String) {
        dataSource.saveAppsFilterNew(filtered, adUnitType, placementId)
    }

    /**
     * A null postback is stored as an empty string, so getPostback never sees null from this path.
     */
    fun savePostback(postback: String?, adUnitType: AdUnitType, placementId: String) {
        dataSource.savePostback(postback ?: "", adUnitType, placementId)
    }

    fun clearPostBack(adUnitType: AdUnitType, placementId: String) {
        dataSource.clearPostback(adUnitType, placementId)
    }

    fun getPostback(adUnitType: AdUnitType, placementId: String): String {
        return dataSource.getPostback(adUnitType, placementId)
    }

    /**
     * A null value is stored as an empty string. fetchApps passes the stored params to
     * ad.shouldGetCache.
     */
    fun saveParams(params: String?, adUnitType: AdUnitType, placementId: String) {
        dataSource.saveParams(params ?: "", adUnitType, placementId)
    }

    fun clearParams(adUnitType: AdUnitType, placementId: String) {
        dataSource.clearParams(adUnitType, placementId)
    }

    fun getAppsNew(adUnitType: AdUnitType, placementId: String) =
        dataSource.getAppsNew(adUnitType, placementId)


    /**
     * Reads the same stored JSON as getNativeApp but parses it into the lighter model. Parse
     * failures give an empty list.
     */
    fun getAppsLight(adUnitType: AdUnitType, placementId: String): List<LightApp> {
        return try {
            val rawDataFromDataStore = dataSource.getAppsNew(adUnitType, placementId)
            Gson().fromJson(rawDataFromDataStore, LightAppResponse::class.java).apps
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun getNativeApp(adUnitType: AdUnitType, placementId: String): List<AppnextNativeApp> {
        return try {
            val rawDataFromDataStore = dataSource.getAppsNew(adUnitType, placementId)
            Gson().fromJson(rawDataFromDataStore, NativeAppResponse::class.java).apps
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Returns a default object when nothing is stored, when the stored value is empty, or when
     * parsing fails. Callers such as getGenData can therefore rely on a non-null result.
     */
    fun getSuggestedAppsConfigSharedData(): SuggestedAppsConfigSharedData {
        return try {
            val data = sharedPreferencesCache.getString(
                CONFIG_SHARED_DATA, ""
            )

            if (data.isNullOrEmpty()) {
                SuggestedAppsConfigSharedData()
            } else {
                Gson().fromJson(
                    data,
                    SuggestedAppsConfigSharedData::class.java
                )
            }
        } catch (e: Exception) {
            SuggestedAppsConfigSharedData()
        }
    }

    /**
     * Wipes both preference files synchronously, which removes cached offers, timestamps, the
     * cache window, update info, config and all web entries. Errors are ignored.
     */
    suspend fun clearCacheForNewSDKVersion() {
        try {
            AppLogger.d(
                "SDK_NEW_VERSION_CHECK",
                "clearCacheForNewSDKVersion SDK repository"
            )
            sharedPreferencesCache.edit().clear().commit()
            sharedPreferencesWebCache.edit().clear().commit()
        } catch (t: Throwable) {
        }
    }

    /**
     * Does nothing when the native cache is empty or no app matches bannerId. Otherwise the stored
     * postback is spliced into the impression pixel and the pixel is fired.
     */
    fun sendImpression(bannerId: String, placementId: String) {
        val nativeAppsCache = getNativeAppCache(AdUnitType.NativeAds, placementId)
        if(nativeAppsCache.isEmpty()) return
        val app = nativeAppsCache.firstOrNull { it.bannerId == bannerId }
        app?.let {
            val postback = getPostback(AdUnitType.NativeAds, placementId)
            // Every occurrence of "q=" receives the postback right after it. For example,
            // "...?q=&x=1" with postback "abc" becomes "...?q=abc&x=1".
            val urlApp = app.pixelImp.replace("q=", "q=$postback", false)
            Log.d("TEST" , "send impression for app = $app")
            // Goes through the SDK singleton's repository rather than this instance to send the
            // request.
            AppnextSDK.instance.sdkRepository.sendGetRequest(urlApp)
        }
    }

    /**
     * Each id is looked up and sent on its own, so each one re-reads and re-parses the native
     * cache.
     */
    fun sendImpressionList(bannerId: List<String>, placementId: String) {
        bannerId.forEach {
            sendImpression(it, placementId)
        }
    }

    /**
     * Fires the click URL with the postback spliced in, then chooses where to send the user by the
     * trimmed campaign goal. Goals that match neither case only fire the click.
     */
    fun sendClickAndOpen(bannerId: String, placementId: String) {
        val nativeAppsCache = getNativeAppCache(AdUnitType.NativeAds, placementId)
        if(nativeAppsCache.isEmpty()) return
        val app = nativeAppsCache.firstOrNull { it.bannerId == bannerId }
        app?.let {
            val postback = getPostback(AdUnitType.NativeAds, placementId)
            val urlApp = app.urlApp.replace("q=", "q=$postback", false)
            Log.d("TEST" , "send impression for app = $app")
            AppnextSDK.instance.sdkRepository.sendGetRequest(urlApp)
            when (app.campaignGoal.trim()) {
                // For a NEW goal the store link is preferred, and the browser gets the raw urlApp
                // without the postback when market_url is empty.
                FilterAppsUseCase.CampaignGoal.NEW.goal -> {
                    if (app.market_url.isNotEmpty()) {
                        openStore(app.market_url)
                    } else {
                        openInBrowser(app.urlApp)
                    }
                }
                // An EXISTING goal always opens urlApp in the browser, without the postback added.
                FilterAppsUseCase.CampaignGoal.EXISTING.goal -> {
                    openInBrowser(app.urlApp)
                }
            }
        }
    }

    companion object {
        /**
         * Key prefix for the last-call timestamp. It is followed directly by the placement id and
         * the ad unit type, with no separator between them.
         */
        private const val LAST_APPS_CALL = "lastAppsCall-"
        private const val CACHED_APPS = "cachedApps-"
        private const val CACHED_APPS_TIME = "cached_apps_time"
        /**
         * Fallback cache window in milliseconds, used until saveConfigData stores the configured
         * value.
         */
        private const val CACHED_APPS_DEFAULT = 10800000L
        private const val CACHED_UPDATE_INFO = "cached_update_info"
        private const val CONFIG_SHARED_DATA = "config_shared_data"
    }

}
