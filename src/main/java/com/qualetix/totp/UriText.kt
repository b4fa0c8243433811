/*
 * Reads or replaces a document's whole text through the content resolver; a stream the resolver
 * cannot open becomes an error with a message for the user.
 */
package com.qualetix.totp

import android.content.Context
import android.net.Uri

/**
 * Plain ContentResolver reads and writes of a document's UTF-8 text; they block, so callers
 * dispatch them off the main thread.
 */
internal fun readTextFromUri(context: Context, uri: Uri): String =
    context.contentResolver.openInputStream(uri)?.use { it.readBytes().decodeToString() }
        ?: error("Не удалось открыть файл.")

internal fun writeTextToUri(context: Context, uri: Uri, content: String) {
    // Mode wt truncates first, so a shorter text leaves no tail of the old content.
    context.contentResolver.openOutputStream(uri, "wt")?.use { it.write(content.encodeToByteArray()) }
        ?: error("Не удалось сохранить файл.")
}
