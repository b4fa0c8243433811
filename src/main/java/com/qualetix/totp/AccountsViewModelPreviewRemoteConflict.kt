/*
 * Loads the draft for a remote conflict by id; a missing conflict becomes a failure, and a
 * non-blank vault password is saved only after a draft is found.
 */
package com.qualetix.totp

import com.qualetix.totp.domain.totp.OtpAccountDraft

suspend fun AccountsViewModel.previewRemoteConflict(
    onResult: (Result<OtpAccountDraft>) -> Unit,
    id: String,
    vaultPassword: String
) {
    val result = runCatching {
        (repository.previewRemoteConflict(id, vaultPassword) ?: error("Конфликт не найден."))
            .also { if (vaultPassword.isNotBlank()) vaultPasswordRepository.savePassword(vaultPassword) }
    }
    onResult(result)
}
