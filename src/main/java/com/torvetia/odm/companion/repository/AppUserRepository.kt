/*
 * Declares blocking, non-suspending access to stored AppUser records: listing them, inserting one,
 * and adding an anonymous user.
 */
package com.torvetia.odm.companion.repository

import com.torvetia.odm.companion.model.db.AppUser

interface AppUserRepository {
    fun getAllAppUser() : List<AppUser>
    fun addAnonymousUser()
    fun insertAppUser(appUser: AppUser)
}
