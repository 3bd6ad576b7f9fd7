/*
 * Builds WebViewViewModel instances for the Android ViewModelProvider, handing each one the twelve
 * repositories the factory was constructed with. The provider calls create with the requested
 * class. Only WebViewViewModel or one of its supertypes is accepted, and any other class raises an
 * exception. The same repository objects are passed to every view model this factory creates, so
 * those view models share them.
 */
package com.torvetia.odm.companion.ui.web

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.torvetia.odm.companion.repository.AppSettingsRepository
import com.torvetia.odm.companion.repository.AppUserRepository
import com.torvetia.odm.companion.repository.CertificateRepository
import com.torvetia.odm.companion.repository.FAMStatusRepository
import com.torvetia.odm.companion.repository.FinderRepository
import com.torvetia.odm.companion.repository.InstallRepository
import com.torvetia.odm.companion.repository.LocalAvatarRepository
import com.torvetia.odm.companion.repository.NotificationsRepository
import com.torvetia.odm.companion.repository.PermissionStatusRepository
import com.torvetia.odm.companion.repository.PreferencesRepository
import com.torvetia.odm.companion.repository.ProfileRepository
import com.torvetia.odm.companion.repository.WearRemindersRepository

class WebViewViewModelFactory(
    private val appUserRepository: AppUserRepository,
    private val profileRepository: ProfileRepository,
    private val installRepository: InstallRepository,
    private val finderRepository: FinderRepository,
    private val certificateRepository: CertificateRepository,
    private val appSettingsRepository: AppSettingsRepository,
    private val famStatusRepository: FAMStatusRepository,
    private val preferencesRepository: PreferencesRepository,
    private val wearRemindersRepository: WearRemindersRepository,
    private val localAvatarRepository: LocalAvatarRepository,
    private val notificationsRepository: NotificationsRepository,
    private val permissionStatusRepository: PermissionStatusRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom accepts WebViewViewModel itself and any of its supertypes, such as
        // ViewModel, so asking for ViewModel::class.java also yields a WebViewViewModel.
        if (modelClass.isAssignableFrom(WebViewViewModel::class.java)) {
            // The unchecked cast to T holds because the check above means T is WebViewViewModel or
            // a supertype of it. The arguments are positional, so their order must match the
            // constructor.
            return WebViewViewModel(
                appUserRepository,
                profileRepository,
                installRepository,
                finderRepository,
                certificateRepository,
                appSettingsRepository,
                famStatusRepository,
                preferencesRepository,
                wearRemindersRepository,
                localAvatarRepository,
                notificationsRepository,
                permissionStatusRepository
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
