/*
 * Declares synchronous LocalAvatar storage: single and bulk inserts return Long values wrapped in
 * DBResult, and the read returns every stored avatar as a list.
 */
package com.torvetia.odm.companion.repository

import com.torvetia.odm.companion.model.db.DBResult
import com.torvetia.odm.companion.model.db.LocalAvatar

/**
 * LocalAvatar repository DB interface.
 */
interface LocalAvatarRepository {
    fun insertLocalAvatar(
        localAvatar: LocalAvatar
    ): DBResult<Long>

    fun insertLocalAvatars(
        localAvatars: List<LocalAvatar>
    ): DBResult<List<Long>>

    fun getLocalAvatars(): DBResult<List<LocalAvatar>>
}
