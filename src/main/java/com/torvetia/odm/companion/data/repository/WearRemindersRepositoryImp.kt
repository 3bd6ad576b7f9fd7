/*
 * Wraps WearReminderDao operations in cold flows that each emit a single DBResult.success.
 * flowOn(Dispatchers.IO) runs every DAO call on the IO dispatcher. Inserts, deletes and reads
 * happen only when the returned flow is collected, not when the suspend method returns, so a
 * caller that never collects changes nothing. No method catches exceptions, so a DAO failure
 * reaches the collector as an exception rather than as a DBResult value.
 */
package com.torvetia.odm.companion.data.repository

import com.torvetia.odm.companion.data.local.dao.WearReminderDao
import com.torvetia.odm.companion.model.db.DBResult
import com.torvetia.odm.companion.model.db.WearReminder
import com.torvetia.odm.companion.repository.WearRemindersRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class WearRemindersRepositoryImp(private val wearReminderDao: WearReminderDao) :
    WearRemindersRepository {
    /**
     * The Long returned by the DAO insert is wrapped in success and emitted as the only value.
     */
    override suspend fun addWearReminder(wearReminder: WearReminder): Flow<DBResult<Long>> {
        return flow<DBResult<Long>> {
            emit(
                DBResult.success(
                    wearReminderDao.addWearReminder(
                        wearReminders = wearReminder
                    )
                )
            )
        }.flowOn(Dispatchers.IO)
    }

    /**
     * Success is emitted only after the DAO delete returns, so if that call throws, the flow emits
     * nothing.
     */
    override suspend fun deleteWearReminder(wearReminder: WearReminder): Flow<DBResult<Any>> {
        return flow<DBResult<Any>> {
            wearReminderDao.deleteWearReminder(wearReminder)
            emit(DBResult.success(Unit))
        }.flowOn(Dispatchers.IO)
    }

    /**
     * Any return value of the DAO call is ignored, so the flow reports success whenever the call
     * completes without throwing.
     */
    override suspend fun deleteWearReminderByID(wearReminderID: Int): Flow<DBResult<Any>> {
        return flow<DBResult<Any>> {
            wearReminderDao.deleteWearReminderByID(wearReminderID)
            emit(DBResult.success(Unit))
        }.flowOn(Dispatchers.IO)
    }

    override suspend fun deleteAllWearReminders(): Flow<DBResult<Any>> {
        return flow<DBResult<Any>> {
            wearReminderDao.deleteAllWearReminders()
            emit(DBResult.success(Unit))
        }.flowOn(Dispatchers.IO)
    }

    /**
     * Reads all reminders once per collection and emits that list a single time.
     */
    override suspend fun getAllWearReminders(): Flow<DBResult<List<WearReminder>>> {
        return flow<DBResult<List<WearReminder>>> {
            emit(
                DBResult.success(
                    wearReminderDao.readAllWearReminders()
                )
            )
        }.flowOn(Dispatchers.IO)
    }
}
