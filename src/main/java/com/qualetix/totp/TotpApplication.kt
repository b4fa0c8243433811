/*
 * Builds the app's shared data objects once, at process start, and exposes them through properties
 * that only this class can set. One database, one SecretCryptoManager and one TotpApiClient are
 * shared among the repositories. The sync repository takes the session repository as an argument,
 * so the session repository must be built first. After everything is assigned, background vault
 * sync is scheduled, and WorkManager gets a default configuration.
 */
package com.qualetix.totp

import android.app.Application
import androidx.work.Configuration

import com.qualetix.totp.data.crypto.SecretCryptoManager
import com.qualetix.totp.data.local.TotpDatabase
import com.qualetix.totp.data.remote.RemoteSessionRepository
import com.qualetix.totp.data.remote.TotpApiClient
import com.qualetix.totp.data.repository.OtpRepository
import com.qualetix.totp.data.settings.SecuritySettingsRepository
import com.qualetix.totp.data.sync.VaultPasswordRepository
import com.qualetix.totp.data.sync.VaultSyncRepository
import com.qualetix.totp.data.sync.VaultSyncWorker

class TotpApplication : Application(), Configuration.Provider {
    /**
     * Reading any of these properties before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var repository: OtpRepository
        private set
    lateinit var vaultSyncRepository: VaultSyncRepository
        private set
    lateinit var securitySettingsRepository: SecuritySettingsRepository
        private set
    lateinit var vaultPasswordRepository: VaultPasswordRepository
        private set
    lateinit var remoteSessionRepository: RemoteSessionRepository
        private set

    override fun onCreate() {
        super.onCreate()
        val database = TotpDatabase.create(this)
        val cryptoManager = SecretCryptoManager()
        // The system property points the client at another service, such as the local stand-in.
        val apiClient = TotpApiClient(System.getProperty("totp.api.baseUrl") ?: "https://vault-service.example/api")
        repository = OtpRepository(database.otpAccountDao(), cryptoManager)
        securitySettingsRepository = SecuritySettingsRepository(this)
        vaultPasswordRepository = VaultPasswordRepository(this, cryptoManager)
        remoteSessionRepository = RemoteSessionRepository(this, apiClient, cryptoManager)
        // This line must stay after the line that assigns remoteSessionRepository, because it
        // reads that property.
        vaultSyncRepository = VaultSyncRepository(database.otpAccountDao(), cryptoManager, apiClient, remoteSessionRepository)
        // Scheduling runs last, after every repository property has been assigned.
        VaultSyncWorker.enqueue(this)
    }

    // On-demand initialisation: WorkManager starts from this configuration on first use.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
