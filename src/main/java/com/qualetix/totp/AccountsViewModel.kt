/*
 * Turns screen events into repository calls and exposes repository flows as state for the UI. Most
 * actions trim and validate their input synchronously, report a rejection through onResult at
 * once, and launch work on viewModelScope only for valid input. Changes to local accounts
 * (deletion, metadata edits) are followed by a silent vault sync whose failures are discarded.
 * silentSyncJob is the one piece of shared mutable state: syncIfAuthenticated will not start a
 * second sync while one is active, and logoutRemote and refreshAfterPayment cancel it and wait for
 * it to end before doing their own work.
 */
package com.qualetix.totp

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.qualetix.totp.data.remote.RemoteSession
import com.qualetix.totp.data.remote.RemoteSessionRepository
import com.qualetix.totp.data.remote.SetupGuide
import com.qualetix.totp.data.repository.OtpRepository
import com.qualetix.totp.data.settings.SecuritySettingsRepository
import com.qualetix.totp.data.sync.VaultPasswordRepository
import com.qualetix.totp.data.sync.VaultSyncRepository
import com.qualetix.totp.data.sync.VaultSyncResult
import com.qualetix.totp.domain.backup.EncryptedBackupManager
import com.qualetix.totp.domain.totp.Base32
import com.qualetix.totp.domain.totp.OtpAccount
import com.qualetix.totp.domain.totp.OtpAccountDraft
import com.qualetix.totp.domain.totp.OtpUriParser
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The constructor properties are internal so that same-module helpers, which receive this view
 * model as an argument, can reach the repositories.
 */
class AccountsViewModel(
    internal val repository: OtpRepository,
    internal val securitySettingsRepository: SecuritySettingsRepository,
    internal val remoteSessionRepository: RemoteSessionRepository,
    internal val vaultSyncRepository: VaultSyncRepository,
    internal val vaultPasswordRepository: VaultPasswordRepository,
) : ViewModel() {
    /**
     * Holds the most recent job started by syncIfAuthenticated. It is null until the first call,
     * and it is never reset after cancellation; a cancelled or finished job reports isActive
     * false, so a new sync can start.
     */
    private var silentSyncJob: Job? = null

    /**
     * Created once per view model and internal, so code in the module that is handed this instance
     * can use it.
     */
    internal val backupManager = EncryptedBackupManager()

    /**
     * Kotlin runs initializers and init blocks in declaration order. silentSyncJob must stay
     * declared above this block; if it moved below, its "= null" initializer would run after init
     * and overwrite the job started here.
     */
    init {
        syncIfAuthenticated()
        viewModelScope.launch {
            // A failed billing-plan refresh is swallowed, so billingPlans keeps whatever value the
            // repository already holds.
            runCatching { remoteSessionRepository.refreshBillingPlans() }
        }
    }

    /**
     * Upstream collection continues for 5 seconds after the last collector leaves, so a short gap,
     * such as a configuration change, does not restart it. Until the first emission, collectors
     * see an empty list.
     */
    val accounts: StateFlow<List<OtpAccount>> = repository
        .observeAccounts()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = emptyList(),
        )

    /**
     * Shared the same way as accounts, and it also starts as an empty list.
     */
    val conflicts = repository
        .observeConflicts()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = emptyList(),
        )

    val securitySettings = securitySettingsRepository.settings

    val remoteSession = remoteSessionRepository.session

    val accountProfile = remoteSessionRepository.accountProfile

    val billingPlans = remoteSessionRepository.billingPlans

    /**
     * Validation runs in this order: blank label, blank secret, then a trial Base32.decode whose
     * decoded bytes are discarded. Only the exception message is kept, as the error text. trim()
     * strips only outer whitespace, so a secret such as " ab cd " becomes "AB CD" and its inner
     * space reaches the decoder.
     */
    fun addAccount(
        issuer: String,
        label: String,
        secret: String,
        onResult: (Result<Unit>) -> Unit,
    ) {
        val normalizedSecret = secret.trim().uppercase()
        val normalizedIssuer = issuer.trim().ifBlank { null }
        val normalizedLabel = label.trim()
        val error = when {
            normalizedLabel.isBlank() -> "Укажите аккаунт."
            normalizedSecret.isBlank() -> "Укажите секрет."
            else -> runCatching { Base32.decode(normalizedSecret) }.exceptionOrNull()?.message
        }

        // On a rejection the callback runs on the caller's thread and no coroutine is launched.
        if (error != null) {
            onResult(Result.failure(IllegalArgumentException(error)))
            return
        }
        addDraft(
            OtpAccountDraft(
                issuer = normalizedIssuer,
                label = normalizedLabel,
                secretBase32 = normalizedSecret,
            ),
            onResult,
        )
    }

    /**
     * Builds an AddDraftAction from the callback, this view model and the draft, and invokes it
     * inside viewModelScope, so clearing the view model cancels the work.
     */
    fun addDraft(draft: OtpAccountDraft, onResult: (Result<Unit>) -> Unit) {
        viewModelScope.launch { AddDraftAction(onResult, this@AccountsViewModel, draft)() }
    }

    /**
     * Runs synchronously with a new parser on each call. Any exception from parse is returned as
     * Result.failure instead of being thrown.
     */
    fun parseOtpUri(value: String): Result<OtpAccountDraft> {
        return runCatching { OtpUriParser().parse(value) }
    }

    /**
     * The sync starts only after the delete finishes in the same coroutine. If deleteAccount
     * throws, nothing here catches it and the sync is skipped.
     */
    fun deleteAccount(id: String) {
        viewModelScope.launch {
            repository.deleteAccount(id)
            syncSilently()
        }
    }

    /**
     * Unlike deleteAccount, neither conflict action here triggers a sync or reports a result.
     */
    fun keepLocalConflict(id: String) {
        viewModelScope.launch {
            repository.keepLocalConflict(id)
        }
    }

    fun dismissConflict(id: String) {
        viewModelScope.launch {
            repository.dismissConflict(id)
        }
    }

    fun previewRemoteConflict(
        id: String,
        vaultPassword: String,
        onResult: (Result<OtpAccountDraft>) -> Unit,
    ) {
        // Because the arguments start with the callback, this call resolves to a suspend overload
        // with a different signature, not back to this method.
        viewModelScope.launch { previewRemoteConflict(onResult, id, vaultPassword) }
    }

    fun acceptRemoteConflict(
        id: String,
        vaultPassword: String,
        onResult: (Result<Unit>) -> Unit,
    ) {
        viewModelScope.launch { AcceptRemoteConflictAction(onResult, this@AccountsViewModel, id, vaultPassword)() }
    }

    /**
     * A blank label is rejected before launching. A blank issuer becomes null rather than an empty
     * string.
     */
    fun updateAccountMetadata(
        id: String,
        issuer: String,
        label: String,
        onResult: (Result<Unit>) -> Unit,
    ) {
        val normalizedIssuer = issuer.trim().ifBlank { null }
        val normalizedLabel = label.trim()

        if (normalizedLabel.isBlank()) {
            onResult(Result.failure(IllegalArgumentException("Укажите аккаунт.")))
            return
        }

        viewModelScope.launch {
            onResult(
                runCatching {
                    // syncSilently catches its own errors, so a failure in the returned Result can
                    // only come from the repository update.
                    repository.updateAccountMetadata(
                        id = id,
                        issuer = normalizedIssuer,
                        label = normalizedLabel,
                    )
                    syncSilently()
                },
            )
        }
    }

    /**
     * The list is reordered locally first, then the same list is pushed. A failed push is ignored,
     * while a failed local reorder is not caught here and skips the push.
     */
    fun reorderAccounts(orderedIds: List<String>) {
        viewModelScope.launch {
            repository.reorderAccounts(orderedIds)
            runCatching { vaultSyncRepository.pushOrder(orderedIds) }
        }
    }

    fun setPreventScreenshots(enabled: Boolean) {
        securitySettingsRepository.setPreventScreenshots(enabled)
    }

    fun setClearClipboard(enabled: Boolean) {
        securitySettingsRepository.setClearClipboard(enabled)
    }

    fun setBiometricUnlock(enabled: Boolean) {
        securitySettingsRepository.setBiometricUnlock(enabled)
    }

    /**
     * Checks run in order: length, then digits, then the match with confirmPin. For example,
     * "12a4" passes the length check but fails the digit check. Char.isDigit also accepts
     * non-ASCII Unicode digits.
     */
    fun setPin(
        pin: String,
        confirmPin: String,
        onResult: (Result<Unit>) -> Unit,
    ) {
        val error = when {
            pin.length < 4 -> "PIN должен содержать минимум 4 цифры."
            !pin.all { it.isDigit() } -> "PIN должен состоять только из цифр."
            pin != confirmPin -> "PIN-коды не совпадают."
            else -> null
        }
        if (error != null) {
            onResult(Result.failure(IllegalArgumentException(error)))
            return
        }

        viewModelScope.launch { setPinInBackground(this@AccountsViewModel, pin, onResult) }
    }

    /**
     * Unlike setPin, there is no synchronous check here; every input is passed to the background
     * verification.
     */
    fun verifyPin(pin: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch { verifyPinInBackground(this@AccountsViewModel, pin, onResult) }
    }

    fun disableAppLock() {
        securitySettingsRepository.disableAppLock()
    }

    /**
     * Registration and login share the validation in authenticateRemote and differ only in the
     * repository function reference they pass.
     */
    fun registerRemote(
        email: String,
        password: String,
        onResult: (Result<Unit>) -> Unit,
    ) {
        authenticateRemote(
            email = email,
            password = password,
            authenticate = remoteSessionRepository::register,
            onResult = onResult,
        )
    }

    fun loginRemote(
        email: String,
        password: String,
        onResult: (Result<Unit>) -> Unit,
    ) {
        authenticateRemote(
            email = email,
            password = password,
            authenticate = remoteSessionRepository::login,
            onResult = onResult,
        )
    }

    fun requestEmailLoginCode(
        email: String,
        onResult: (Result<Unit>) -> Unit,
    ) {
        // The function object is passed where a suspend (String) -> Unit is expected.
        requestAuthEmail(
            email = email,
            action = RequestEmailLoginCodeFunction(remoteSessionRepository),
            onResult = onResult,
        )
    }

    fun confirmEmailLoginCode(
        email: String,
        code: String,
        onResult: (Result<Unit>) -> Unit,
    ) {
        // matches() requires the whole string to be exactly six ASCII digits. The code is not
        // trimmed here, so " 123456" fails. The email is trimmed but is not checked for blank.
        if (!code.matches(Regex("\\d{6}"))) {
            onResult(Result.failure(IllegalArgumentException("Введите 6 цифр из письма.")))
            return
        }

        viewModelScope.launch { confirmEmailLoginCode(this@AccountsViewModel, email.trim(), code, onResult) }
    }

    fun requestPasswordReset(
        email: String,
        onResult: (Result<Unit>) -> Unit,
    ) {
        requestAuthEmail(
            email = email,
            action = RequestPasswordResetFunction(remoteSessionRepository),
            onResult = onResult,
        )
    }

    fun requestEmailVerification(
        email: String,
        onResult: (Result<Unit>) -> Unit,
    ) {
        requestAuthEmail(
            email = email,
            action = RequestEmailVerificationFunction(remoteSessionRepository),
            onResult = onResult,
        )
    }

    fun confirmEmailVerificationCode(
        email: String,
        code: String,
        onResult: (Result<Unit>) -> Unit,
    ) {
        // Unlike confirmEmailLoginCode, both inputs are trimmed here, and a blank email is
        // rejected before the code is checked.
        val normalizedEmail = email.trim()
        val normalizedCode = code.trim()
        if (normalizedEmail.isBlank()) {
            onResult(Result.failure(IllegalArgumentException("Введите email.")))
            return
        }

        if (!normalizedCode.matches(Regex("\\d{6}"))) {
            onResult(Result.failure(IllegalArgumentException("Введите 6 цифр из письма.")))
            return
        }

        viewModelScope.launch {
            confirmEmailVerificationCode(this@AccountsViewModel, normalizedEmail, normalizedCode, onResult)
        }
    }

    fun logoutRemote() {
        viewModelScope.launch {
            // Local accounts are wiped even when the remote logout fails.
            try {
                // Waiting for the silent sync to finish means it cannot run at the same time as
                // the wipe below.
                silentSyncJob?.cancelAndJoin()
                repository.deleteAllAccounts()
                remoteSessionRepository.logout()
            } finally {
                repository.deleteAllAccounts()
            }
        }
    }

    /**
     * A blank password is rejected. A non-blank password is passed on untrimmed.
     */
    fun deleteRemoteAccount(password: String, onResult: (Result<Unit>) -> Unit) {
        if (password.isBlank()) {
            onResult(Result.failure(IllegalArgumentException("Введите текущий пароль.")))
            return
        }

        viewModelScope.launch { deleteRemoteAccount(onResult, password) }
    }

    fun changeRemotePassword(
        currentPassword: String?,
        newPassword: String,
        onResult: (Result<Unit>) -> Unit,
    ) {
        // A null currentPassword skips its length check. Example: (null, "abcdefgh") passes, while
        // ("short", "abcdefgh") fails on the current password.
        if ((currentPassword != null && currentPassword.length < 8) || newPassword.length < 8) {
            onResult(Result.failure(IllegalArgumentException("Пароль должен содержать минимум 8 символов.")))
            return
        }
        viewModelScope.launch {
            ChangeRemotePasswordAction(onResult, this@AccountsViewModel, currentPassword, newPassword)()
        }
    }

    /**
     * This does not touch silentSyncJob, so an explicit sync can run alongside a silent one.
     */
    fun syncVault(onResult: (Result<VaultSyncResult>) -> Unit) {
        viewModelScope.launch { syncVaultInBackground(this@AccountsViewModel, onResult) }
    }

    fun syncIfAuthenticated() {
        // isActive stays true until the sync and the profile refresh have both completed.
        if (silentSyncJob?.isActive == true) return
        silentSyncJob = viewModelScope.launch {
            syncSilently()
            // The profile refresh runs after the sync in the same job. Its failure is logged, not
            // reported to the UI.
            runCatching {
                remoteSessionRepository.refreshAccountProfile()
            }.onFailure { error ->
                Log.w("AuthDockProfile", "Profile refresh failed", error)
            }
        }
    }

    fun createCheckoutUrl(onResult: (Result<String>) -> Unit) {
        viewModelScope.launch { createCheckoutUrl(this@AccountsViewModel, onResult) }
    }

    fun loadGuides(onResult: (Result<List<SetupGuide>>) -> Unit) {
        viewModelScope.launch { onResult(runCatching { remoteSessionRepository.getGuides() }) }
    }

    fun refreshAfterPayment(onResult: (Result<Boolean>) -> Unit) {
        viewModelScope.launch {
            // The silent job is cancelled and awaited first, so only the sync below runs at that
            // point.
            silentSyncJob?.cancelAndJoin()
            onResult(
                runCatching {
                    val profile = remoteSessionRepository.refreshAccountProfile()
                    // A null profile counts as not Pro.
                    val isPro = profile?.isPro == true
                    if (isPro) {
                        // Called directly rather than through syncSilently, so a sync failure
                        // becomes the Result.failure passed to onResult.
                        vaultSyncRepository.syncIfAuthenticated()
                    }
                    isPro
                },
            )
        }
    }

    /**
     * Shared by the three email-request actions. Only a blank email is rejected, with no "@" check
     * as in authenticateRemote.
     */
    private fun requestAuthEmail(
        email: String,
        action: suspend (String) -> Unit,
        onResult: (Result<Unit>) -> Unit,
    ) {
        val normalizedEmail = email.trim()
        if (normalizedEmail.isBlank()) {
            onResult(Result.failure(IllegalArgumentException("Введите email.")))
            return
        }

        viewModelScope.launch { requestAuthEmail(onResult, action, normalizedEmail) }
    }

    fun hasSavedVaultPassword(): Boolean {
        return vaultPasswordRepository.getPassword() != null
    }

    fun clearSavedVaultPassword() {
        vaultPasswordRepository.clear()
    }

    /**
     * Neither backup action validates the password before launching.
     */
    fun createBackup(password: String, onResult: (Result<String>) -> Unit) {
        viewModelScope.launch { createBackup(this@AccountsViewModel, password, onResult) }
    }

    fun importBackup(
        backupJson: String,
        password: String,
        onResult: (Result<Int>) -> Unit,
    ) {
        viewModelScope.launch { importBackup(onResult, backupJson, password) }
    }

    /**
     * Only the email is trimmed; the password is measured as given. Example: "  a@b " becomes
     * "a@b" and passes, while "ab" fails the "@" check.
     */
    private fun authenticateRemote(
        email: String,
        password: String,
        authenticate: suspend (String, String) -> RemoteSession,
        onResult: (Result<Unit>) -> Unit,
    ) {
        val normalizedEmail = email.trim()
        val error = when {
            normalizedEmail.isBlank() -> "Укажите email."
            !normalizedEmail.contains("@") -> "Проверьте email."
            password.length < 8 -> "Пароль должен содержать минимум 8 символов."
            else -> null
        }

        if (error != null) {
            onResult(Result.failure(IllegalArgumentException(error)))
            return
        }

        viewModelScope.launch {
            AuthenticateRemoteAction(onResult, authenticate, normalizedEmail, password, this@AccountsViewModel)()
        }
    }

    /**
     * Both the sync result and any exception are discarded, so callers continue whether or not the
     * sync succeeded.
     */
    internal suspend fun syncSilently() {
        runCatching {
            vaultSyncRepository.syncIfAuthenticated()
        }
    }

    companion object {
        fun factory(
            repository: OtpRepository,
            securitySettingsRepository: SecuritySettingsRepository,
            remoteSessionRepository: RemoteSessionRepository,
            vaultSyncRepository: VaultSyncRepository,
            vaultPasswordRepository: VaultPasswordRepository,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return AccountsViewModel(
                    repository = repository,
                    securitySettingsRepository = securitySettingsRepository,
                    remoteSessionRepository = remoteSessionRepository,
                    vaultSyncRepository = vaultSyncRepository,
                    vaultPasswordRepository = vaultPasswordRepository,
                ) as T
            }
        }
    }
}
