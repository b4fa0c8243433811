/*
 * Calls the repository's acceptRemoteConflict for this id and password, saves the password when
 * not blank, and reports the outcome through onResult.
 */
package com.qualetix.totp

internal class AcceptRemoteConflictAction(
    private val onResult: (Result<Unit>) -> Unit,
    private val model: AccountsViewModel,
    private val id: String,
    private val vaultPassword: String,
) {

    suspend operator fun invoke() {
        onResult(
            runCatching {
                model.repository.acceptRemoteConflict(id, vaultPassword)
                // Runs only after acceptRemoteConflict returns normally, so a thrown exception
                // skips saving the password.
                if (vaultPassword.isNotBlank()) model.vaultPasswordRepository.savePassword(vaultPassword)
            }
        )
    }
}
