/*
 * Runs the pending vault sync and passes its result, or the thrown exception, to onResult.
 */
package com.qualetix.totp

import com.qualetix.totp.data.sync.VaultSyncResult

internal suspend fun syncVaultInBackground(
    model: AccountsViewModel,
    onResult: (Result<VaultSyncResult>) -> Unit,
) {
    val result = runCatching { model.vaultSyncRepository.syncPending() }
    onResult(result)
}
