/*
 * Declares one suspending upload that takes a URL, a MultipartBody.Part and a header map instead
 * of a token, and emits a Flow of APIResult wrapping FeedbackModel.
 */
package com.torvetia.odm.companion.repository

import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.feedback.FeedbackModel

import kotlinx.coroutines.flow.Flow

import okhttp3.MultipartBody

/**
 * Feedback repository interface
 */
interface FeedbackRepository {
    suspend fun feedback(
        url: String,
        dbFile: MultipartBody.Part,
        headers: Map<String, String>
    ): Flow<APIResult<FeedbackModel>>
}
