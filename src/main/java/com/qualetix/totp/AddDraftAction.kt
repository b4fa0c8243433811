/*
 * Adds the draft account through the repository, then syncs silently, reporting the outcome
 * through onResult.
 */
package com.qualetix.totp

import com.qualetix.totp.domain.totp.OtpAccountDraft

internal class AddDraftAction(
    private val onResult: (Result<Unit>) -> Unit,
    private val model: AccountsViewModel,
    private val draft: OtpAccountDraft,
) {

    suspend operator fun invoke() {
        onResult(
            runCatching {
                model.repository.addAccount(draft)
                // Reached only if addAccount succeeds; an exception here also becomes a failure.
                model.syncSilently()
            },
        )
    }
}
