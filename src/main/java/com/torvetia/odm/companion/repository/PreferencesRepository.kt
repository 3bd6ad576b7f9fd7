/*
 * Declares synchronous PreferenceT storage that returns DBResult values; lookups and inserts take
 * lists, so a single call can fetch several keys or add several entries.
 */
package com.torvetia.odm.companion.repository

import com.torvetia.odm.companion.model.db.DBResult
import com.torvetia.odm.companion.model.db.PreferenceT

interface PreferencesRepository {
    fun deleteAllPreferences(): DBResult<Any?>
    fun deletePreference(preferenceT: PreferenceT): DBResult<Any?>
    fun getPreference(keys: List<String>): DBResult<List<PreferenceT>>
    fun addPreference(preferenceT: List<PreferenceT>): DBResult<List<Long>>
    fun getAllPreferences(): DBResult<List<PreferenceT>>
}
