/*
 * Builds an AccountsViewModel for ViewModelProvider from the five repositories held by this
 * factory.
 */
package com.qualetix.totp

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.qualetix.totp.data.remote.RemoteSessionRepository
import com.qualetix.totp.data.repository.OtpRepository
import com.qualetix.totp.data.settings.SecuritySettingsRepository
import com.qualetix.totp.data.sync.VaultPasswordRepository
import com.qualetix.totp.data.sync.VaultSyncRepository

/**
 * Each ViewModel this factory creates receives these same repository instances, so they share one
 * set of repositories.
 */
class AccountsViewModelFactory(
    private val repository: OtpRepository,
    private val securitySettingsRepository: SecuritySettingsRepository,
    private val remoteSessionRepository: RemoteSessionRepository,
    private val vaultSyncRepository: VaultSyncRepository,
    private val vaultPasswordRepository: VaultPasswordRepository,
) : ViewModelProvider.Factory {
    /**
     * modelClass is never inspected: every call returns an AccountsViewModel, and the cast to the
     * erased T is not checked inside create.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        AccountsViewModel(
            repository = repository,
            securitySettingsRepository = securitySettingsRepository,
            remoteSessionRepository = remoteSessionRepository,
            vaultSyncRepository = vaultSyncRepository,
            vaultPasswordRepository = vaultPasswordRepository,
        ) as T
}
