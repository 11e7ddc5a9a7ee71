/*
 * Entry point for loading suggested-apps ads. It makes sure the SDK is initialized, starts load
 * timing, and passes the request to NexDKAdapter with the SuggestedApps unit type. Any throwable
 * raised along this path becomes an onAdsLoadedError callback plus a crash report sent in the
 * background.
 */
package com.appnext.suggestedappswider

import android.content.Context
import androidx.annotation.Keep
import com.appnext.core.AppnextError
import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.adapter.NexDKAdapter
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.data.repository.sendReport
import com.appnext.nexdk.domain.model.AdUnitType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@Keep
class AppnextSuggestedAppsWiderLoader {

    companion object {
        @JvmStatic
        @Keep
        fun loadAds(context: Context, placementId:String, postback: String?, suggestedAppsWiderLoaderCallbacks: AppnextSuggestedAppsWiderLoaderCallbacks?) {
            try {
                // The SDK is initialized here with the given context instead of failing, so
                // callers can invoke loadAds before setting up the SDK.
                if(!AppnextSDK.instance.isInitialized) {
                    AppLogger.e("Appnext", "SDK not Initilized loadAds")
                    AppnextSDK.instance.initialize(context)
                }
                AppLogger.apply {
                    startTimer()
                    logTimerEvent("loadAds")
                }
                // A null postback becomes an empty string before it reaches the adapter.
                NexDKAdapter.loadByAdUnit(context, placementId, postback.orEmpty(), suggestedAppsWiderLoaderCallbacks, AdUnitType.SuggestedApps, null)
            } catch (throwable: Throwable) {
                suggestedAppsWiderLoaderCallbacks?.onAdsLoadedError(AppnextError(throwable.message.toString()))
                // The report is sent on the IO dispatcher, so the catch block does not wait for
                // it, and the callback above fires first.
                GlobalScope.launch(Dispatchers.IO) {
                    CrashReport(
                        apiCall = "AppnextSuggestedAppsWiderLoader_loadAds",
                        exception = throwable.message.toString()
                    ).also { sendReport(it) }
                }
            }
        }
    }
}
