/*
 * Returns a backup file's text by reading the given document URI.
 */
package com.qualetix.totp

import android.content.Context
import android.net.Uri

private fun readBackupFile(context: Context, uri: Uri): String {
    return readTextFromUri(context, uri)
}
