/*
 * Declares the one analytics logging call: callers must give a context and event id, and every
 * other field defaults to an empty string.
 */
package com.appnext.nexdk.analytics.managers.interfaces

import android.content.Context

internal interface IAnalyticsManager {
    fun logEvent(
        context: Context,
        eventId: String,
        answer: String = "",
        action: String = "",
        layoutId: String = "",
        failureReason: String = "",
        moduleType: String = "",
        apppackagenameinstall : String = "",
        auid: String = ""
    )
}
