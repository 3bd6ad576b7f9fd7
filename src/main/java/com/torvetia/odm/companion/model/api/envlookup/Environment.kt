package com.torvetia.odm.companion.model.api.envlookup

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * The model class for the body data to specify the body information
 *
 * @param Cognito_auth_url To define the Cognito authentication URL
 * @param Cognito_client_id To define the Cognito Client id
 * @param Panel_Operations_Contact_Number To specify the contact number for panel operation
 * @param authentication_api_base_url To define the Authentication API URL
 * @param authentication_api_base_url_version To define the version of API for authentication
 * @param environment To define which environment API is going to call
 * @param functional_api_base_url_version To define the version of functional API
 */
@Parcelize
data class Environment(
    val Cognito_auth_url: String,
    val Cognito_client_id: String,
    val Panel_Operations_Contact_Number: String,
    val authentication_api_base_url: String,
    val authentication_api_base_url_version: String?,
    val environment: String,
    val functional_api_base_url_version: String
) : Parcelable
