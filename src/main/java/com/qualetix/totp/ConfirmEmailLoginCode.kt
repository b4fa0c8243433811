/*
 * Confirms an emailed login code remotely and reports the outcome through onResult.
 */
package com.qualetix.totp

suspend fun confirmEmailLoginCode(
    model: AccountsViewModel,
    email: String,
    code: String,
    onResult: (Result<Unit>) -> Unit,
) {
    onResult(
        runCatching {
            model.remoteSessionRepository.confirmEmailLoginCode(email, code)
            // Runs only if confirmation did not throw; a sync failure also becomes a failed
            // Result.
            model.syncSilently()
        },
    )
}
