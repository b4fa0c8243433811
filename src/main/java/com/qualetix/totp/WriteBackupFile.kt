/*
 * Writes text to a document URI on the IO dispatcher, so the caller's thread is not blocked by the
 * write.
 */
package com.qualetix.totp

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun writeBackupFile(context: Context, uri: Uri, content: String) {
    withContext(Dispatchers.IO) {
        writeTextToUri(context, uri, content)
    }
}
