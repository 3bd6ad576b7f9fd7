package com.torvetia.odm.companion.data.repository

import com.torvetia.odm.companion.data.local.dao.LocalAvatarDao
import com.torvetia.odm.companion.model.db.DBResult
import com.torvetia.odm.companion.model.db.LocalAvatar
import com.torvetia.odm.companion.repository.LocalAvatarRepository

/**
 * The avatars the panelists chose. Calls run on the caller's thread.
 */
class LocalAvatarRepositoryImp(private val localAvatarDao: LocalAvatarDao) : LocalAvatarRepository {
    override fun insertLocalAvatar(localAvatar: LocalAvatar): DBResult<Long> =
        DBResult.success(localAvatarDao.addAvatar(localAvatar))

    override fun insertLocalAvatars(localAvatars: List<LocalAvatar>): DBResult<List<Long>> =
        DBResult.success(localAvatarDao.addAvatars(localAvatars))

    override fun getLocalAvatars(): DBResult<List<LocalAvatar>> = DBResult.success(localAvatarDao.getLocalAvatars())
}
