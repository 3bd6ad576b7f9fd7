package com.torvetia.odm.companion.data.repository

import com.torvetia.odm.companion.data.local.dao.FAMStatusDao
import com.torvetia.odm.companion.model.db.DBResult
import com.torvetia.odm.companion.model.db.FAMStatus
import com.torvetia.odm.companion.repository.FAMStatusRepository

/**
 * The find-a-meter statuses kept until they are sent. Calls run on the caller's thread.
 */
class FAMStatusRepositoryImp(private val famStatusDao: FAMStatusDao) : FAMStatusRepository {
    override fun addFAMStatus(fam: FAMStatus): DBResult<Long> = DBResult.success(famStatusDao.addFAMStatus(fam))

    override fun deleteFAMStatus(id: Long): DBResult<Int> = DBResult.success(famStatusDao.delete(id))

    override fun readFAMStatus(): DBResult<FAMStatus> = DBResult.success(famStatusDao.readFAMStatus())

    override fun readFAMStatus(id: Long): DBResult<FAMStatus> = DBResult.success(famStatusDao.readFAMStatus(id))
}
