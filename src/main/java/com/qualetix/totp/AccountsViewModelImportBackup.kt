/*
 * Parses a password-protected backup on the Default dispatcher, adds the drafts to the repository,
 * syncs, and reports the imported count or the first failure.
 */
package com.qualetix.totp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AccountsViewModel.importBackup(
    onResult: (Result<Int>) -> Unit,
    backupJson: String,
    password: String
) {
    val result = runCatching {
        val drafts = withContext(Dispatchers.Default) {
            backupManager.import(backupJson, password)
        }
        repository.addAccounts(drafts)
        syncSilently()
        drafts.size
    }
    onResult(result)
}
