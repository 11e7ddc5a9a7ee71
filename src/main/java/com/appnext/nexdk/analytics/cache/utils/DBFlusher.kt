/*
 * Drains the locally stored analytics events by sending each one through EventSender and deleting
 * only those it accepts. flushDB runs the work on a shared IO scope and lets only one flush hold
 * the mutex at a time. The caller suspends until a CompletableDeferred carries the outcome.
 */
package com.appnext.nexdk.analytics.cache.utils

import android.content.Context
import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.analytics.cache.roomdatabase.AnalyticsDatabase
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.data.repository.sendReport
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class DBFlusher {

    companion object {
        /**
         * SupervisorJob keeps one failed flush from cancelling the scope for later ones, and a
         * launched flush keeps running even if the caller of flushDB is cancelled.
         */
        private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

        /**
         * Returns true when events remain stored or the flush threw, and false when nothing was
         * stored or every event was sent.
         */
        suspend fun flushDB(context: Context): Boolean {
            val result = CompletableDeferred<Boolean>()

            scope.launch {
                mutex.lock()

                try {
                    // Set when at least one event could not be sent
                    var hasUnsentEvents = false
                    val analyticsDao = AnalyticsDatabase.getDatabase(context)?.analyticsEventDao()

                    val events = analyticsDao?.getAll()

                    if (analyticsDao == null || events == null || events.isEmpty()) {
                        result.complete(false)
                    } else {
                        val eventSender = EventSender()
                        // With three events where only the second fails, the first and third are
                        // deleted and the result is true.
                        events.forEach { event ->
                            val sentSuccessfully = eventSender.sendEvent(event, context)
                            if (sentSuccessfully) {
                                analyticsDao.delete(event)
                            } else {
                                hasUnsentEvents = true
                            }
                        }
                        result.complete(hasUnsentEvents)
                    }
                } catch (t: Throwable) {
                    AppLogger.d("InitIssue", t.toString())
                    sendReport(CrashReport(apiCall = "DBFlusher_flushDB", exception = t.localizedMessage.toString()))
                    // Completing here keeps the caller's await from hanging after a failure.
                    result.complete(true)
                } finally {
                    mutex.unlock()
                }
            }

            return result.await()
        }

        private val mutex = Mutex()
    }
}
