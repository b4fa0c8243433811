/*
 * Writes a backup string to a document URI and puts the outcome, as a user-facing message, into
 * shared Compose state.
 */
package com.qualetix.totp

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

internal suspend fun saveBackupDocument(
    context: Context,
    uri: Uri,
    backup: String,
    backupMessage: MutableState<String?>
) {
    // Any thrown failure is caught, and its message or a fixed fallback becomes the status.
    backupMessage.value = runCatching { writeBackupFile(context, uri, backup) }
        .fold(
            onSuccess = { "Резервная копия сохранена." },
            onFailure = { throwable ->
                throwable.message ?: "Не удалось сохранить файл."
            }
        )
}
