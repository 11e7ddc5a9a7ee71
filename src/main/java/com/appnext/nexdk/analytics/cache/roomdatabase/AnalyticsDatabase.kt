/*
 * Builds one shared Room database for analytics events and exposes its DAO. Callers reach it
 * through getDatabase, which lazily creates it with double-checked locking on a volatile field and
 * returns null instead of throwing if creation fails.
 */
package com.appnext.nexdk.analytics.cache.roomdatabase

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.analytics.cache.roomdao.AnalyticsEventDao
import com.appnext.nexdk.analytics.cache.roomentity.AnalyticsEvent

@Database(
    entities = [AnalyticsEvent::class],
    version = 4,
    exportSchema = false
)
abstract class AnalyticsDatabase : RoomDatabase() {
    abstract fun analyticsEventDao(): AnalyticsEventDao

    companion object {
        @Volatile
        private var INSTANCE: AnalyticsDatabase? = null
        private const val DATABASE = "Database-Analytics"

        fun getDatabase(context: Context): AnalyticsDatabase?  {
            try {
                if (INSTANCE != null)
                    return INSTANCE
                synchronized(this) {
                    // Checking again inside the lock means two threads that both passed the first
                    // check still build only one instance.
                    INSTANCE?.let { return it }
                    // Using the application context keeps no Activity alive. A schema version
                    // mismatch drops stored events instead of migrating them.
                    INSTANCE = Room.databaseBuilder(context.applicationContext, AnalyticsDatabase::class.java,
                        DATABASE
                    ).fallbackToDestructiveMigration().build()
                    return INSTANCE
                }
            }catch (e:Throwable){
                // Failures are only logged, so callers must handle the null result.
                AppLogger.d("DB ERROR" , "db crash = $e")
                return null
            }
        }
    }
}
