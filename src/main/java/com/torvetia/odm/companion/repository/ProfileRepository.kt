/*
 * Declares two suspending profile lookups, one keyed by a device ID and one by a household ID;
 * both require a non-null token and emit a Flow of APIResult.
 */
package com.torvetia.odm.companion.repository

import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.householdprofile.HouseholdProfileResponseModel
import com.torvetia.odm.companion.model.api.profile.ProfileResponseModel

import kotlinx.coroutines.flow.Flow

/**
 * Profile repository API interface
 */
interface ProfileRepository {
    suspend fun getProfile(
        url: String,
        deviceId: String,
        token: String
    ): Flow<APIResult<ProfileResponseModel>>

    /**
     * Takes a household ID rather than a device ID and emits a HouseholdProfileResponseModel.
     */
    suspend fun getHouseholdProfile(
        url: String,
        householdId: String,
        token: String
    ): Flow<APIResult<HouseholdProfileResponseModel>>
}
