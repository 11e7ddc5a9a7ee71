/*
 * Provides a process-wide singleton that sets up the SDK's dependencies, stores the consent choice
 * through the repository and resolves the advertising ID. initialize must run first: it builds the
 * ApplicationInjector, takes the SdkRepository from it and marks the instance ready, then a
 * coroutine runs the version and update checks and fetches the user agent on IO. Before that,
 * setConsent and hasConsent reach an unassigned lateinit repository and fall into their catch
 * blocks. Failures in initialize and setConsent are sent as crash reports from an IO coroutine.
 */
package com.appnext.nexdk

import android.content.Context
import android.util.Log

import androidx.annotation.Keep

import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.data.repository.SdkRepository
import com.appnext.nexdk.data.repository.sendReport
import com.appnext.nexdk.di.ApplicationInjector
import com.appnext.nexdk.di.IApplicationInjector
import com.appnext.nexdk.update.UpdateManager
import com.appnext.nexdk.update.ZipVersionManager
import com.appnext.nexdk.utils.getUserAgent
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Keep
class AppnextSDK private constructor() {
    /**
     * Set only after the repository is assigned, so a true value means sdkRepository can be read.
     */
    private var isInit = false

    internal lateinit var  sdkRepository : SdkRepository

    /**
     * Stays empty until the initialize coroutine finishes fetching it.
     */
    internal var userAgent: String = ""

    internal var adInfo: AdvertisingIdClient.Info? = null

    companion object {

        @Volatile
        private var INSTANCE: AppnextSDK? = null

        @JvmStatic
        @Keep
        fun getInstance(): AppnextSDK {
            // The volatile read skips the lock once an instance exists, and the second check
            // inside synchronized stops two threads that both saw null from each creating one.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: AppnextSDK().also { INSTANCE = it }
            }
        }

        /**
         * Assigned by initialize; reading it before then throws.
         */
        internal lateinit var  applicationInjector : IApplicationInjector

        internal val instance: AppnextSDK get() = getInstance()
    }

    internal var gaid: String? = null
    internal var layoutId: String? = null

    fun initialize(context: Context) {
        // isInit is set only after setup succeeds, so a failed initialize can be retried by
        // calling again.
        if (isInit) {
            return
        }
        val startTime = System.currentTimeMillis()
        try {
            applicationInjector = ApplicationInjector(context)

            sdkRepository = applicationInjector.getSdkRepository()

            isInit = true

            // Preparation and the user-agent fetch run on IO one after the other, so initialize
            // returns before either finishes, and userAgent is assigned back on the main thread.
            CoroutineScope(Dispatchers.Main).launch {
                withContext(Dispatchers.IO) {
                    AppLogger.startTimer()
                    AppLogger.d("AppnextSDK", "initialize - start")
                    prepareSdk(context)
                    AppLogger.stopAndPrintTimerEvents()
                }

                userAgent = withContext(Dispatchers.IO) {
                    fetchUserAgent(context)
                }
                val endTime = System.currentTimeMillis()
                // Elapsed milliseconds from the initialize call through both IO steps.
                AppLogger.i("Avery", (endTime-startTime).toString())
                AppLogger.d("AppnextSDK", "initialize - done")
            }
        } catch (ex: Throwable) {
            // The report goes out on its own coroutine so initialize does not wait for sendReport.
            CoroutineScope(Dispatchers.IO).launch {
                AppLogger.startTimer()
                reportInitError(ex)
                AppLogger.stopAndPrintTimerEvents()
            }
            ex.printStackTrace()
        }
    }

    fun setConsent(consent: Boolean) {
        try {
            sdkRepository.setConsent(consent)

        } catch (ex: Exception) {
            CoroutineScope(Dispatchers.IO).launch {
                AppLogger.startTimer()
                reportConsentError(ex)
                AppLogger.stopAndPrintTimerEvents()
            }
        }
    }

    fun hasConsent() : Boolean {
        return try {
            sdkRepository.hasConsent()
        } catch (e: Exception) {
            // Treats consent as granted whenever the repository call throws, including before
            // initialize has assigned sdkRepository.
            true
        }
    }

    // Falls back to the zero ID when the SDK is not ready, consent is missing, tracking is limited or lookup fails
    internal fun getGAID(context: Context): String {
        var id = "00000000-0000-0000-0000-000000000000"
        try {
            if (!isInitialized()) {
                Log.e("Appnext", "SDK not Initialized")
                return id
            }
            if (!sdkRepository.hasConsent()) {
                Log.e("Appnext", "No Consent $id")
                return id
            }
            AppLogger.d("AppnextSDK", "getGAID")
            // getAdvertisingIdInfo blocks, so callers must be off the main thread; an exception
            // from calling it there lands in the generic catch.
            val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
            // When ad tracking is limited the real ID is not used, and a null ID also keeps the
            // default.
            if (!info.isLimitAdTrackingEnabled) {
                id = info.id ?: id
            }

        } catch (e: GooglePlayServicesNotAvailableException) {
            AppLogger.d("SDK", "getAdsID GooglePlayServicesNotAvailableException")
        } catch (e: GooglePlayServicesRepairableException) {
            AppLogger.d("SDK", "getAdsID GooglePlayServicesRepairableException")
        } catch (e: Exception) {
            AppLogger.d("SDK", "getAdsID " + e.message)
        }
        // Every path that reaches here caches the result, but the two early returns skip this,
        // leaving any earlier gaid in place.
        gaid = id
        return id
    }

    fun isInitialized(): Boolean {
        return isInit
    }

    internal val isInitialized: Boolean get() = isInit

    /**
     * Clears the caches when this SDK version is new, then checks for a newer ad page.
     */
    private suspend fun prepareSdk(context: Context) {
        ZipVersionManager(context).checkIfNewSDK(context)
        UpdateManager(context).checkAndUpdate()
    }

    private fun fetchUserAgent(context: Context): String = context.getUserAgent()

    /**
     * Both reports carry only the exception message, under an apiCall name that identifies the
     * failing public method; a null message is sent as the text "null".
     */
    private suspend fun reportInitError(ex: Throwable) =
        CrashReport(apiCall = "AppnextSDK_initialize", exception = ex.message.toString()).sendReport()

    private suspend fun reportConsentError(ex: Throwable) =
        CrashReport(apiCall = "AppnextSDK_setConsent", exception = ex.message.toString()).sendReport()

    fun getSDKVersion(): String {
        return "3.0.0.14"
    }

}
