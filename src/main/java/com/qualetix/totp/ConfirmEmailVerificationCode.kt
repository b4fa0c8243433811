/*
 * Confirms an email verification code remotely, then syncs, handing the outcome to onResult.
 */
package com.qualetix.totp

suspend fun confirmEmailVerificationCode(
    model: AccountsViewModel,
    normalizedEmail: String,
    normalizedCode: String,
    onResult: (Result<Unit>) -> Unit,
) {
    onResult(
        runCatching {
            model.remoteSessionRepository.confirmEmailVerificationCode(
                normalizedEmail,
                normalizedCode,
            )
            // Skipped if confirmation throws; a sync failure also yields a failed Result.
            model.syncSilently()
        },
    )
}
