/*
 * Reads the chosen backup document as text on the IO dispatcher, then passes it to the view model
 * together with the current pending import password. The view model reports its result through a
 * callback, and that callback writes either the imported count or an error text into
 * backupMessage. When reading the file fails, the view model is never called and the read error's
 * message is shown instead.
 */
package com.qualetix.totp

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importBackupDocument(
    context: Context,
    uri: Uri,
    viewModel: AccountsViewModel,
    pendingImportPassword: MutableState<String>,
    backupMessage: MutableState<String>
) {
    runCatching {
        // The result of this block becomes the backupJson string handed to onSuccess, so any
        // exception thrown while reading ends up in onFailure.
        withContext(Dispatchers.IO) { readTextFromUri(context, uri) }
    }.onSuccess { backupJson ->
        viewModel.importBackup(backupJson, pendingImportPassword.value) { result ->
            backupMessage.value = result.fold(
                onSuccess = { "Импортировано аккаунтов: $it." },
                onFailure = { it.message ?: "Не удалось импортировать резервную копию." }
            )
        }
    }.onFailure { error ->
        backupMessage.value = error.message ?: "Не удалось открыть файл."
    }
}
