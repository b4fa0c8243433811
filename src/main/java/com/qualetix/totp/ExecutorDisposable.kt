/*
 * Used as the result of a Compose DisposableEffect, so leaving the composition shuts down the
 * executor.
 */
package com.qualetix.totp

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

internal class ExecutorDisposable(private val executor: ExecutorService) : DisposableEffectResult {
    override fun dispose() {
        // Running tasks may finish, but the executor accepts no new work.
        executor.shutdown()
    }
}
