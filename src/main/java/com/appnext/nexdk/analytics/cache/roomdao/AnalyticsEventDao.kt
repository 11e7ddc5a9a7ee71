/*
 * Room data-access interface for the analytics_events table that reads all rows or rows by id,
 * inserts with replace-on-conflict and deletes single rows.
 */
package com.appnext.nexdk.analytics.cache.roomdao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.appnext.nexdk.analytics.cache.roomentity.AnalyticsEvent

@Dao
interface AnalyticsEventDao {

    @Query("SELECT * FROM analytics_events")
    fun getAll(): List<AnalyticsEvent>

    @Query("SELECT * FROM analytics_events WHERE id IN (:ids)")
    fun loadAllByIds(ids: IntArray): List<AnalyticsEvent>

    /**
     * Only this insert suspends; the other calls block, so they need to run off the main thread.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(vararg events: AnalyticsEvent)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(event: AnalyticsEvent)

    @Delete
    fun delete(event: AnalyticsEvent)
}
