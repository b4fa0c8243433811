package com.qualetix.totp

internal class ChangeRemotePasswordAction(
    private val onResult: (Result<Unit>) -> Unit,
    private val model: AccountsViewModel,
    private val currentPassword: String?,
    private val newPassword: String,
) {

    suspend operator fun invoke() {
        onResult(
            runCatching {
                model.remoteSessionRepository.changePassword(currentPassword, newPassword)
                // Local accounts are deleted only after the remote password change returns; if it
                // throws, nothing is deleted.
                model.repository.deleteAllAccounts()
            },
        )
    }
}
