/*
 * Turns a code, context, clipboard-clearing flag and coroutine scope into a no-argument callback.
 */
package com.qualetix.totp

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class CopyCurrentCodeAction(
    private val context: Context,
    private val code: String,
    private val clearClipboard: Boolean,
    private val coroutineScope: CoroutineScope
) : () -> Unit {
    /**
     * Each call passes the values fixed at construction to copyCurrentCode, so the copied code
     * never changes afterwards.
     */
    override fun invoke() {
        copyCurrentCode(context, code, clearClipboard, coroutineScope)
    }
}
