/*
 * Declares suspending notification storage in which every call, including the insert and the
 * delete-all, emits a DBResult through a Flow.
 */
package com.torvetia.odm.companion.repository

import com.torvetia.odm.companion.model.db.DBResult
import com.torvetia.odm.companion.model.db.Notification

import kotlinx.coroutines.flow.Flow

interface NotificationsRepository {
    suspend fun addNotification(notification: Notification): Flow<DBResult<Long>>
    /**
     * The result type is a star projection, so callers cannot rely on a typed payload from this
     * delete.
     */
    suspend fun deleteAllNotifications():Flow<DBResult<*>>
    suspend fun getAllNotifications(): Flow<DBResult<List<Notification>>>
}
