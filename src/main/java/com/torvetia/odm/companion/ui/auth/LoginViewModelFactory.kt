package com.torvetia.odm.companion.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.torvetia.odm.companion.repository.AuthRepository
import com.torvetia.odm.companion.repository.ENVRepository
import com.torvetia.odm.companion.repository.PreferencesRepository

/**
 * Holds the repositories LoginViewModel needs, so ViewModelProvider can build it with constructor
 * arguments.
 */
class LoginViewModelFactory(
    private val authRepository: AuthRepository,
    private val envRepository: ENVRepository,
    private val preferencesRepository: PreferencesRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(LoginViewModel::class.java)) {
            return LoginViewModel(authRepository, envRepository, preferencesRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
