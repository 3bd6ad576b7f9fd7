/*
 * Separate Room database file holding only Report rows, opened lazily as a process-wide singleton
 * with the same double-checked locking as NCADatabase.
 */
package com.torvetia.odm.companion.data.local.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.torvetia.odm.companion.data.local.dao.ReportDao
import com.torvetia.odm.companion.model.db.Report
import com.torvetia.odm.companion.util.Converters

@Database(entities = [Report::class], exportSchema = false, version = 1)
@TypeConverters(Converters::class)
abstract class NCAReportDatabase : RoomDatabase() {

    abstract fun reportDao(): ReportDao

    companion object {
        @Volatile
        private var INSTANCE: NCAReportDatabase? = null

        fun getDatabase(context: Context): NCAReportDatabase {
            // This read is made once without locking as a fast path, so only the first creation
            // takes the lock.
            val tempInstance = INSTANCE
            tempInstance?.let {
                return tempInstance
            }
            synchronized(this) {
                // Another thread may have opened it while this one waited.
                INSTANCE?.let { return it }

                // A distinct file name keeps these tables apart from nca_database, so each
                // database has its own version and schema.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    NCAReportDatabase::class.java,
                    "nca_report_database"
                ).build()
                INSTANCE = instance
                return instance
            }
        }
    }
}
