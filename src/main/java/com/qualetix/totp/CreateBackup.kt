/*
 * Exports the current accounts with a password into a String, reported through onResult.
 */
package com.qualetix.totp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun createBackup(
    model: AccountsViewModel,
    password: String,
    onResult: (Result<String>) -> Unit,
) {
    onResult(
        runCatching {
            // The export runs on the Default dispatcher, keeping CPU work off the caller's thread.
            withContext(Dispatchers.Default) {
                model.backupManager.export(model.accounts.value, password)
            }
        },
    )
}
