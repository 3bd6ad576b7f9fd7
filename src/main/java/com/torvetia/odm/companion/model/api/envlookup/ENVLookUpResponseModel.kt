package com.torvetia.odm.companion.model.api.envlookup

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * The ResponseModel to cover all the data received from the environment lookup API
 *
 * @param body The environment data
 * @param message Message returned by the API
 * @param status Status code returned by the API
 * @param success To specify whether the request succeeded
 */
@Parcelize
data class ENVLookUpResponseModel(
    val body: Environment,
    val message: String,
    val status: Int,
    val success: Boolean
) : Parcelable
