package com.appnext.core

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.ConcurrentHashMap

/**
 * One web view loads at a time per key. await waits while another holder has the key, for at
 * most WAIT_MS; signal frees it.
 */
object LockManagerMulti {
    private const val WAIT_MS = 5000L
    private val locks = ConcurrentHashMap<String, Mutex>()

    /**
     * True when the key was taken, false when the wait ran out.
     */
    suspend fun await(key: String): Boolean {
        val mutex = locks.getOrPut(key) { Mutex() }
        return withTimeoutOrNull(WAIT_MS) { mutex.lock() } != null
    }

    fun signal(key: String) {
        locks[key]?.takeIf { it.isLocked }?.unlock()
    }
}
