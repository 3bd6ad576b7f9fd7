package com.torvetia.odm.companion.data.repository

import com.torvetia.odm.companion.data.local.dao.AppUserDao
import com.torvetia.odm.companion.model.db.AppUser
import com.torvetia.odm.companion.repository.AppUserRepository
import java.util.Date

/**
 * The app's users. The anonymous user ("-1", the panelist id while none is signed in) owns the
 * rows written before a sign-in.
 */
class AppUserRepositoryImp(private val appUserDao: AppUserDao) : AppUserRepository {
    override fun getAllAppUser(): List<AppUser> = appUserDao.readAllData()

    override fun addAnonymousUser() {
        val now = Date()
        appUserDao.addAppUser(AppUser("-1", 0, now, now, now))
    }

    override fun insertAppUser(appUser: AppUser) {
        appUserDao.addAppUser(appUser)
    }
}
