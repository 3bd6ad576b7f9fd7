/*
 * Declares suspending WearReminder storage in which every call returns a Flow of DBResult; a
 * reminder can be removed by entity, by integer ID, or together with all the others.
 */
package com.torvetia.odm.companion.repository

import com.torvetia.odm.companion.model.db.DBResult
import com.torvetia.odm.companion.model.db.WearReminder

import kotlinx.coroutines.flow.Flow

interface WearRemindersRepository {

    suspend fun addWearReminder(wearReminder: WearReminder): Flow<DBResult<Long>>

    suspend fun getAllWearReminders(): Flow<DBResult<List<WearReminder>>>

    /**
     * Takes an Int ID, while the insert reports its result as a Long.
     */
    suspend fun deleteWearReminderByID(wearReminderID: Int): Flow<DBResult<*>>

    suspend fun deleteWearReminder(wearReminder: WearReminder): Flow<DBResult<*>>

    suspend fun deleteAllWearReminders(): Flow<DBResult<*>>
}
