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
                // The remote password change ends the session; local accounts are kept.
                model.remoteSessionRepository.changePassword(currentPassword, newPassword)
            },
        )
    }
}
