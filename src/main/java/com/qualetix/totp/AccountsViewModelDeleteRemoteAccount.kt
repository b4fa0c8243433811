/*
 * Deletes the remote account, then local accounts and the saved vault password; any failure skips
 * the later steps.
 */
package com.qualetix.totp

suspend fun AccountsViewModel.deleteRemoteAccount(
    onResult: (Result<Unit>) -> Unit,
    password: String
) {
    val result = runCatching {
        remoteSessionRepository.deleteAccount(password)
        repository.deleteAllAccounts()
        vaultPasswordRepository.clear()
    }
    onResult(result)
}
