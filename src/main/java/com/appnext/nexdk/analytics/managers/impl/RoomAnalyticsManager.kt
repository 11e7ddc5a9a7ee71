/*
 * Stores analytics events in the Room database without blocking the caller. logEvent launches a
 * coroutine on an IO scope whose SupervisorJob keeps one failed event from cancelling the others.
 * It builds an AnalyticsEvent from the caller's fields plus values read at run time: time, the
 * getGaid id, the next counter, the last working zip version and the current ad's placement. It
 * then inserts the event and asks DBFlusher to flush.
 */
package com.appnext.nexdk.analytics.managers.impl

import android.content.Context
import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.analytics.cache.roomdatabase.AnalyticsDatabase
import com.appnext.nexdk.analytics.cache.roomentity.AnalyticsEvent
import com.appnext.nexdk.analytics.cache.utils.DBFlusher
import com.appnext.nexdk.analytics.managers.interfaces.IAnalyticsManager
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.data.repository.sendReport
import com.appnext.nexdk.update.ZipVersionManager
import com.appnext.nexdk.utils.AppNextApiParamsProvider
import com.appnext.nexdk.utils.getCurrentTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class RoomAnalyticsManager : IAnalyticsManager {

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun logEvent(
        context: Context,
        eventId: String,
        answer: String,
        action: String,
        layoutId: String,
        failureReason: String,
        moduleType: String,
        apppackagenameinstall: String,
        auid: String
    ) {
        // This try only covers launching; exceptions thrown inside the coroutine body are not
        // caught here.
        try {
            scope.launch {
                // The initialization is checked again because the coroutine runs later than the
                // caller's check.
                if (!AppnextSDK.getInstance().isInitialized) {
                    AppLogger.e("Appnext", "SDK not Initilized logEvent")
                    return@launch
                }
                // Values not passed in are read on the IO thread when the coroutine runs, not when
                // logEvent was called.
                val analyticsEvent = AnalyticsEvent(
                    0,
                    eventId = eventId,
                    time = getCurrentTime(),
                    answer = answer,
                    action = action,
                    customerId = AppNextApiParamsProvider.getGaid(context),
                    module = moduleType,
                    "",
                    failureReason = failureReason,
                    eventCounter = AnalyticsEventCounterManager.getNextCounter(context),
                    apppackagenameinstall = apppackagenameinstall,
                    vid = "3.0.0.14",
                    zid = ZipVersionManager(context).lastWorkingZipVersion,
                    layoutId = layoutId,
                    placementId = AppnextSDK.getInstance().sdkRepository.currentAd?.placementID ?: "",
                    auid = auid
                )
                // If the database or DAO is null, the insert is skipped but the flush below still
                // runs.
                AnalyticsDatabase.getDatabase(context)?.analyticsEventDao()?.insert(analyticsEvent)
                DBFlusher.flushDB(context)
            }
        } catch (t: Throwable) {
            // A failure to launch is reported on the same scope and also logged.
            scope.launch {
                sendReport(
                    CrashReport(
                        exception = t.message.toString(),
                        apiCall = "logEvent"
                    )
                )
            }
            AppLogger.e("", t.localizedMessage)
        }
    }

}
