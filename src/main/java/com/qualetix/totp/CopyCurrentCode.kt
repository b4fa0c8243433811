/*
 * Puts a one-time code on the clipboard and, when asked, removes it again after 30 seconds in the
 * given scope.
 */
package com.qualetix.totp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val ClipboardClearDelayMillis = 30_000L

/**
 * Copies the code; with clearClipboard the clip is cleared after a delay if it still holds it.
 */
internal fun copyCurrentCode(context: Context, code: String, clearClipboard: Boolean, scope: CoroutineScope) {
    val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return
    clipboard.setPrimaryClip(ClipData.newPlainText("TOTP", code))
    if (!clearClipboard) return
    scope.launch {
        delay(ClipboardClearDelayMillis)
        // The clip is cleared only if it still holds this exact code, so anything copied in the
        // meantime is kept.
        if (clipboard.primaryClip?.getItemAt(0)?.text?.toString() == code) clipboard.clearPrimaryClip()
    }
}
