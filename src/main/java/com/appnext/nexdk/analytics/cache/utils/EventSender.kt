/*
 * Sends one stored analytics event through the SDK repository, starting the SDK first if it is not
 * yet initialized. Any thrown failure becomes false, so DBFlusher keeps the event stored.
 */
package com.appnext.nexdk.analytics.cache.utils

import android.content.Context
import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.analytics.cache.roomentity.AnalyticsEvent
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.data.repository.sendReport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class EventSender {

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    suspend fun sendEvent(analyticsEvent: AnalyticsEvent,context:Context):Boolean {
        if (!AppnextSDK.getInstance().isInitialized) {
            AppLogger.e("Appnext", "SDK not Initilized sendEvent")
            AppnextSDK.getInstance().initialize(context)
        }
        return try {
            // An unsuccessful response also yields false without reaching the catch.
            AppnextSDK.getInstance().sdkRepository.sendAnalyticsEvent(analyticsEvent).isSuccessful
        } catch (e: Throwable) {
           // The crash report runs on this instance's own scope, so sendEvent returns without
           // waiting for it.
           scope.launch {
               sendReport(CrashReport(apiCall = "sendEvent", exception = e.message.toString()))
           }
            AppLogger.e("EventSender", e.message.toString())
            false
        }
    }

}
