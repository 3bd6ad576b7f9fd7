/*
 * Declares one suspending contact call that takes a URL, a ContactUsRequest and a non-null token,
 * and emits its outcome as a Flow of APIResult.
 */
package com.torvetia.odm.companion.repository

import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.contactus.ContactUsModel
import com.torvetia.odm.companion.model.api.contactus.ContactUsRequest

import kotlinx.coroutines.flow.Flow

interface ContactUsRepository {
    suspend fun contactUs(
        url: String,
        contactUsRequest: ContactUsRequest,
        token: String
    ): Flow<APIResult<ContactUsModel>>
}
