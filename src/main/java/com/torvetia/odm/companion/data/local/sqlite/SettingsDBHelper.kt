package com.torvetia.odm.companion.data.local.sqlite

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Reads the legacy app's settings database (key, type and value of each preference) for the
 * migration. The read gives null when the legacy app left no such database.
 */
class SettingsDBHelper(private val context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        const val DATABASE_NAME = "Settings.db"
        private const val DATABASE_VERSION = 1
    }

    override fun onCreate(db: SQLiteDatabase) {}

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun readPreferences(): Cursor? =
        if (context.getDatabasePath(DATABASE_NAME).exists()) {
            readableDatabase.rawQuery("SELECT Key, Type, Value FROM Preference", null)
        } else null
}
