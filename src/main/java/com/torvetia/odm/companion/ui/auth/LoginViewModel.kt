/*
 * Holds login progress in two StateFlows and runs the sign-in sequence. On creation it reads the
 * "AuthData" preference on the IO dispatcher and, if a value exists, emits a success with no body
 * so the screen can skip login. login posts an environment lookup and publishes every lookup
 * result to uiEventLookUpState. It then authenticates against the URL and client id from the
 * lookup. A failure goes straight to uiAuthState. A success is first stored by addPreferences,
 * which emits success only after the database write succeeds.
 */
package com.torvetia.odm.companion.ui.auth

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.torvetia.odm.companion.data.local.sharedpref.SharedPref
import com.torvetia.odm.companion.model.api.APIResult
import com.torvetia.odm.companion.model.api.auth.request.AuthParameters
import com.torvetia.odm.companion.model.api.auth.request.AuthRequestModel
import com.torvetia.odm.companion.model.api.auth.response.AuthResponseModel
import com.torvetia.odm.companion.model.api.envlookup.ENVLookUpRequest
import com.torvetia.odm.companion.model.api.envlookup.ENVLookUpResponseModel
import com.torvetia.odm.companion.model.api.envlookup.Environment
import com.torvetia.odm.companion.model.db.DBResult
import com.torvetia.odm.companion.model.db.PreferenceT
import com.torvetia.odm.companion.repository.AuthRepository
import com.torvetia.odm.companion.repository.ENVRepository
import com.torvetia.odm.companion.repository.PreferencesRepository
import com.torvetia.odm.companion.util.NCAConfig
import com.torvetia.odm.companion.util.crypto.AuthorityUtil
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LoginViewModel(
    private val authRepository: AuthRepository,
    private val envRepository: ENVRepository,
    private val preferencesRepository: PreferencesRepository
) : ViewModel() {
    /**
     * Starts at APIResult.init, so collectors see a non-success status until a real outcome
     * arrives.
     */
    private val _uiAuthState = MutableStateFlow(APIResult.init<AuthResponseModel>())
    val uiAuthState: StateFlow<APIResult<AuthResponseModel>> = _uiAuthState.asStateFlow()
    private val _uiEventLookUpState = MutableStateFlow(APIResult.init<ENVLookUpResponseModel>())
    val uiEventLookUpState: StateFlow<APIResult<ENVLookUpResponseModel>> = _uiEventLookUpState.asStateFlow()

    init {
        getPreferences()
    }

    private fun getPreferences() {
        viewModelScope.launch(Dispatchers.IO) {
            val dbPreference =
                preferencesRepository.getPreference(listOf("AuthData"))
            if (dbPreference.status == DBResult.Status.SUCCESS) {
                // A successful read with null or empty data means there is no stored session. A
                // failed read emits nothing and leaves the state at init.
                when (dbPreference.data.isNullOrEmpty()) {
                    true -> {
                        Log.i("Auth Data", "data not present")
                    }
                    false -> {
                        _uiAuthState.emit(APIResult.success("success", null, null))
                    }
                }
            }
        }
    }

    /**
     * Looks up the panelist's environment, signs the panelist in at its identity provider and
     * stores the session (addPreferences), which emits success.
     */
    fun login(panelistID: String, password: String) {
        viewModelScope.launch {
            envRepository.envLookUp(NCAConfig.ncaAppBaseEndpoint() + "envlookup",
                ENVLookUpRequest(AuthorityUtil.generateHashForENVLookUp(panelistID), panelistID)).collect { envResult ->
                _uiEventLookUpState.emit(envResult)
                // A lookup result without a body is published and then dropped here, so
                // authentication starts only once an environment arrives.
                val environment = envResult.data?.body ?: return@collect
                // The auth collect is nested inside the lookup collect, so every lookup emission
                // that carries a body starts its own authentication.
                authRepository.authenticate(environment.Cognito_auth_url, AuthRequestModel("USER_PASSWORD_AUTH",
                    AuthParameters(panelistID, password), environment.Cognito_client_id)).collect { authResult ->
                    if (authResult.status == APIResult.Status.SUCCESS) {
                        // On success this hands off instead of emitting, so the screen moves on
                        // only after the session has been stored.
                        addPreferences(panelistID, environment, authResult.data!!)
                    } else {
                        _uiAuthState.emit(authResult)
                    }
                }
            }
        }
    }

    private fun addPreferences(
        panelistID: String,
        environment: Environment,
        authResponseModel: AuthResponseModel
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            val gson = Gson()
            // Three rows are stored: the serialized AuthenticationResult, the serialized
            // environment, and the raw panelist ID. Each row is tagged with the "panelist_id"
            // value read from SharedPref, which defaults to "-1" when unset.
            val preferenceList = listOf(
                PreferenceT(
                    keyU = "AuthData",
                    type = 1,
                    value = gson.toJson(authResponseModel.AuthenticationResult),
                    createdDate = Date(),
                    updatedDate = Date(),
                    userId = SharedPref.read("panelist_id", "-1")!!
                ),
                PreferenceT(
                    keyU = "EnvironmentData",
                    type = 1,
                    value = gson.toJson(environment),
                    createdDate = Date(),
                    updatedDate = Date(),
                    userId = SharedPref.read("panelist_id", "-1")!!
                ),
                PreferenceT(
                    keyU = "AppOwnerPanelistId",
                    type = 1,
                    value = panelistID,
                    createdDate = Date(),
                    updatedDate = Date(),
                    userId = SharedPref.read("panelist_id", "-1")!!
                )
            )
            val dbResult = preferencesRepository.addPreference(preferenceList)
            Log.i("LoginViewModel", dbResult.data.toString())
            // If the write fails, nothing is emitted and the screen stays on login without an
            // error.
            if (dbResult.status == DBResult.Status.SUCCESS) {
                _uiAuthState.emit(APIResult.success("success", authResponseModel, null))
            }
        }
    }
}
