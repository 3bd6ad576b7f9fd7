package com.torvetia.odm.companion.data.repository

import com.torvetia.odm.companion.data.local.dao.NotificationDao
import com.torvetia.odm.companion.model.db.DBResult
import com.torvetia.odm.companion.model.db.Notification
import com.torvetia.odm.companion.repository.NotificationsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * The notifications received. Each call is a cold flow of one result, on Dispatchers.IO.
 */
class NotificationsRepositoryImp(private val notificationDao: NotificationDao) : NotificationsRepository {
    override suspend fun addNotification(notification: Notification): Flow<DBResult<Long>> =
        flow { emit(DBResult.success(notificationDao.addNotification(notification))) }.flowOn(Dispatchers.IO)

    override suspend fun deleteAllNotifications(): Flow<DBResult<*>> =
        flow { emit(DBResult.success(notificationDao.deleteAllNotifications())) }.flowOn(Dispatchers.IO)

    override suspend fun getAllNotifications(): Flow<DBResult<List<Notification>>> =
        flow { emit(DBResult.success(notificationDao.readAllNotifications())) }.flowOn(Dispatchers.IO)
}
