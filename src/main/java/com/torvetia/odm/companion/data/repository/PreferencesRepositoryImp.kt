/*
 * Wraps each PreferenceTDao call in DBResult.success so PreferencesRepository callers get one
 * result type. Each method runs the DAO call directly on the caller's thread, with no dispatcher
 * switch. Nothing catches exceptions, so a DAO failure propagates instead of becoming a failed
 * result.
 */
package com.torvetia.odm.companion.data.repository

import com.torvetia.odm.companion.data.local.dao.PreferenceTDao
import com.torvetia.odm.companion.model.db.DBResult
import com.torvetia.odm.companion.model.db.PreferenceT
import com.torvetia.odm.companion.repository.PreferencesRepository

class PreferencesRepositoryImp(private val preferenceTDao: PreferenceTDao) :
    PreferencesRepository {
    override fun addPreference(preferenceT: List<PreferenceT>): DBResult<List<Long>> {
        return DBResult.success(preferenceTDao.addPreference(preferenceT))
    }

    /**
     * The delete calls give back no value here, so success carries Unit once the DAO call returns.
     */
    override fun deletePreference(preferenceT: PreferenceT): DBResult<Any> {
        preferenceTDao.deletePreference(preferenceT = preferenceT)
        return DBResult.success(Unit)
    }

    override fun deleteAllPreferences(): DBResult<Any> {
        preferenceTDao.deleteAllPreferences()
        return DBResult.success(Unit)
    }

    override fun getAllPreferences(): DBResult<List<PreferenceT>> {
        return DBResult.success(preferenceTDao.getAllPreferences())
    }

    /**
     * keys go to the DAO unchanged, and whatever list it returns is wrapped as is.
     */
    override fun getPreference(keys: List<String>): DBResult<List<PreferenceT>> {
        return DBResult.success(preferenceTDao.getPreference(keys = keys))
    }
}
