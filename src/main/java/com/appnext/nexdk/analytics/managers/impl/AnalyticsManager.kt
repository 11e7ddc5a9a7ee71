/*
 * Acts as the single entry point for analytics events. reportEvent drops an event unless there is
 * a context, the SDK is initialized and the suggested-apps config enables analytics reporting. It
 * then logs the event and forwards it to each registered reporter. The reporter list starts with
 * one RoomAnalyticsManager, and every optional field defaults to an empty string.
 */
package com.appnext.nexdk.analytics.managers.impl

import android.content.Context
import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.analytics.managers.interfaces.IAnalyticsManager

object AnalyticsManager {
    /**
     * Reporters receive events in list order; the list is mutable, but nothing here adds to it.
     */
    private val analyticsReporters: MutableList<IAnalyticsManager> = mutableListOf(RoomAnalyticsManager())

    fun reportEvent(
        context: Context?,
        eventId: String,
        answer: String = "",
        action: String = "",
        failureReason: String = "",
        moduleType: String = "",
        apppackagenameinstall: String = "",
        auid: String = "",
        layoutId: String = ""
    ) {
        if (context == null) {
            AppLogger.e("EVENT_REPORT", "report event $eventId failed due to context is null ")
            return
        }

        if (!AppnextSDK.getInstance().isInitialized) {
            AppLogger.e("Appnext", "SDK not Initilized reportEvent")
            return
        }

        // When the config flag is off, the call ends silently, without the error log the two
        // checks above write.
        if (!AppnextSDK.getInstance().sdkRepository.getSuggestedAppsConfigSharedData()
                .configReportAnalytics
        ) return
        AppLogger.d(
            "EVENT_REPORT",
            "Analytics events = analyticsEventType: $action eventId: $eventId answer = $answer failureReason: $failureReason moduleType: $moduleType"
        )
        // Arguments are passed by position in the interface's order, which puts layoutId fifth
        // rather than last as in this method's signature, so reordering either side silently swaps
        // string fields.
        analyticsReporters.forEach { reporter ->
            reporter.logEvent(
                context,
                eventId,
                answer,
                action,
                layoutId,
                failureReason,
                moduleType,
                apppackagenameinstall,
                auid
            )
        }


    }
}
