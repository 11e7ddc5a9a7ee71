/*
 * Wraps android.util.Log so that debug, info and error output, timing events and long messages
 * appear only when BuildConfig.SHOW_LOGS is set. Timing follows a fixed order: startTimer clears
 * the event list and sets the baseline, logTimerEvent records each event, and
 * stopAndPrintTimerEvents prints the total and every event, then clears the list. The timing state
 * lives in this one shared object, so a startTimer call from anywhere discards events recorded by
 * a session still in progress. Long messages are split and logged on a background coroutine.
 */
package com.appnext.nexdk

import android.util.Log

import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object AppLogger {

    private var startTime: Long = 0
    private var previousTime: Long = 0
    /**
     * Each entry is the event name, its wall-clock time and the milliseconds since the previous
     * event or startTimer; copy-on-write lets printing iterate over a snapshot while other threads
     * add events.
     */
    private val events = CopyOnWriteArrayList<Triple<String, Long, Long>>()
    private const val MAX_LOG_LENGTH = 2000

    fun d(tag: String, message: String) {
        if (BuildConfig.SHOW_LOGS) {
            Log.d(tag, message)

        }
    }

    fun i(tag: String, message: String) {
        if (BuildConfig.SHOW_LOGS)
            Log.i(tag, message)
    }

    fun e(tag: String, message: String) {
        if (BuildConfig.SHOW_LOGS)
            Log.e(tag, message)
    }

    fun startTimer() {
        if (BuildConfig.SHOW_LOGS) {
            events.clear()
            startTime = System.currentTimeMillis()
            previousTime = startTime
        }
    }

    fun logTimerEvent(event: String) {
        try {
            if (BuildConfig.SHOW_LOGS) {
                val currentTime = System.currentTimeMillis()
                // With startTimer at 1000 and events at 1200 and 1500, the stored gaps are 200 and
                // 300.
                events.add(Triple(event, currentTime, currentTime - previousTime))
                previousTime = currentTime
            }
        } catch (ex: Exception) {
            e("AppLogger ERROR", ex.message.toString())
        }
    }

    fun stopAndPrintTimerEvents() {
        try {
            val endTime = System.currentTimeMillis()
            if (BuildConfig.SHOW_LOGS) {
                d("TIME_EVENT", "Total execution time: ${endTime - startTime} ms \n\n")
                events.forEach { (event, eventTime, timeSinceLast) ->
                    d("TIME_EVENT", "Time at $event: ${eventTime - startTime} ms since start, $timeSinceLast ms since last event")
                }
                // Clearing here means a second print with no new events shows only the total.
                events.clear()
            }
        } catch (ex: Exception) {
            e("AppLogger ERROR", ex.message.toString())
        }
    }


    fun logLongMessage(tag: String, message: String) {
        try {
            if (BuildConfig.SHOW_LOGS) {
                // Splitting runs on an IO coroutine, so this call returns before anything is
                // logged, and chunks from separate calls may interleave.
                GlobalScope.launch(Dispatchers.IO) {
                    try {
                        // Log the message in chunks of at most MAX_LOG_LENGTH characters
                        if (message.length > MAX_LOG_LENGTH) {
                            // Inclusive range up to the last character's chunk: 4500 characters give
                            // i = 0..2, chunks 0-2000, 2000-4000 and 4000-4500; 4000 give 0..1.
                            for (i in 0..((message.length - 1) / MAX_LOG_LENGTH)) {
                                val start = i * MAX_LOG_LENGTH
                                val end = if ((i + 1) * MAX_LOG_LENGTH > message.length) {
                                    message.length
                                } else {
                                    (i + 1) * MAX_LOG_LENGTH
                                }
                                val part = message.substring(start, end)
                                d(tag, part)
                            }
                        } else {
                            d(tag, message)
                        }
                    } catch (t: Throwable) {
                        e(tag, t.toString())
                    }
                }
            }
        } catch (t: Throwable) {
            // Only launching the coroutine can fail here; Log.e is called directly, bypassing the
            // SHOW_LOGS check that e applies.
            Log.e(tag, t.toString())
        }
    }

}
