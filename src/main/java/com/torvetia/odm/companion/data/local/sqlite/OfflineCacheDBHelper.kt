package com.torvetia.odm.companion.data.local.sqlite

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Reads the legacy app's offline cache database (users, avatars, wear reminders, notifications)
 * for the migration. Each read gives null when the legacy app left no such database.
 */
class OfflineCacheDBHelper(private val context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        const val DATABASE_NAME = "OfflineCache.db"
        private const val DATABASE_VERSION = 1
    }

    override fun onCreate(db: SQLiteDatabase) {}

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun readUsers(): Cursor? = query("SELECT PanelistId, IsAdmin, LastSignedInAt FROM AppUser")

    fun readLocalAvatar(): Cursor? = query("SELECT AppUserId, SubjectPanelistId, Avatar FROM LocalAvatar")

    fun readWearReminders(): Cursor? =
        query("SELECT Name, AppUserId, DaysEnabledMask, DayOffsetMins FROM WearReminder")

    fun readNotifications(): Cursor? = query(
        "SELECT NotificationId, RecipientId, ReceivedAt, ReadAt, IsDeleted, Locale, EncryptedMsg, " +
            "EncryptedTitle FROM Notification"
    )

    private fun query(sql: String): Cursor? =
        if (context.getDatabasePath(DATABASE_NAME).exists()) readableDatabase.rawQuery(sql, null) else null
}
