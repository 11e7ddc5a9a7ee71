/*
 * Hands out a persisted, increasing event counter. Each call reads the stored value through
 * SharedPrefsSource, adds one, writes it back and returns it, all under one lock. Any failure is
 * sent as a crash report from a background coroutine, and the call returns 0.
 */
package com.appnext.nexdk.analytics.managers.impl

import android.content.Context
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.data.repository.sendReport
import com.appnext.nexdk.sharedpref.SharedPrefsSource
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object AnalyticsEventCounterManager {
    private val lock = Any()

    fun getNextCounter(context: Context): Int {
        try {
            // The read, increment and write must stay together inside the lock, or two threads
            // could read the same value and store the same counter.
            return synchronized(lock) {
                val prefs = SharedPrefsSource(context, Gson())
                val current = prefs.eventCounter
                // Wraps around to 1 once the counter reaches Int.MAX_VALUE
                val newCounter = (if (current == Int.MAX_VALUE) 0 else current) + 1
                prefs.eventCounter = newCounter
                newCounter
            }
        } catch (t: Throwable) {
            GlobalScope.launch(Dispatchers.IO) {
                sendReport(
                    CrashReport(
                        apiCall = "AnalyticsEventCounterManager_getNextCounter",
                        exception = t.localizedMessage.toString()
                    )
                )
            }
            // Callers get 0 on failure, and the exception is only reported, never rethrown.
            return 0
        }
    }
}
