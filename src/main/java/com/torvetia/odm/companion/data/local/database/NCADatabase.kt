/*
 * Defines the app's main Room database, listing its eight entity tables and handing out one DAO
 * per table through abstract accessors that Room implements. A single instance is created lazily
 * by getDatabase and shared across the process, and callers obtain their DAOs from it. Report rows
 * are kept in NCAReportDatabase instead. Because the builder does not allow main-thread queries,
 * the DAO methods that are not suspend must be called off the main thread.
 */
package com.torvetia.odm.companion.data.local.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.torvetia.odm.companion.data.local.dao.AppUserDao
import com.torvetia.odm.companion.data.local.dao.FAMStatusDao
import com.torvetia.odm.companion.data.local.dao.LocalAvatarDao
import com.torvetia.odm.companion.data.local.dao.NotificationDao
import com.torvetia.odm.companion.data.local.dao.PermissionsDao
import com.torvetia.odm.companion.data.local.dao.PreferenceTDao
import com.torvetia.odm.companion.data.local.dao.ReminderHistoryDao
import com.torvetia.odm.companion.data.local.dao.WearReminderDao
import com.torvetia.odm.companion.model.db.AppUser
import com.torvetia.odm.companion.model.db.FAMStatus
import com.torvetia.odm.companion.model.db.LocalAvatar
import com.torvetia.odm.companion.model.db.Notification
import com.torvetia.odm.companion.model.db.Permission
import com.torvetia.odm.companion.model.db.PreferenceT
import com.torvetia.odm.companion.model.db.ReminderHistory
import com.torvetia.odm.companion.model.db.WearReminder
import com.torvetia.odm.companion.util.Converters

/**
 * Any change to these entities needs a higher version and a migration, or Room will fail when
 * opening the existing file; no schema JSON is exported.
 */
@Database(
    entities = [WearReminder::class, AppUser::class, LocalAvatar::class, Notification::class, PreferenceT::class,
        ReminderHistory::class, Permission::class, FAMStatus::class],
    version = 1,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class NCADatabase : RoomDatabase() {

    abstract fun wearReminderDao(): WearReminderDao
    abstract fun appUserDao(): AppUserDao
    abstract fun localAvatarDao(): LocalAvatarDao
    abstract fun notificationDao(): NotificationDao
    abstract fun preferenceDao(): PreferenceTDao
    abstract fun reminderHistoryDao(): ReminderHistoryDao
    abstract fun permissionsDao(): PermissionsDao
    abstract fun famStatusDao(): FAMStatusDao

    companion object {
        /**
         * Volatile makes a write from one thread visible to the fast, unsynchronized read in
         * getDatabase.
         */
        @Volatile
        private var INSTANCE: NCADatabase? = null

        fun getDatabase(context: Context): NCADatabase {
            val tempInstance = INSTANCE
            tempInstance?.let {
                return tempInstance
            }
            synchronized(this) {
                // Another thread may have opened it while this one waited.
                INSTANCE?.let { return it }
                // Using the application context keeps the shared instance from holding an Activity
                // alive.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    NCADatabase::class.java,
                    "nca_database"
                ).build()
                INSTANCE = instance
                return instance
            }
        }
    }
}
