/*
 * Shows a throwable's message in a snackbar, or a fixed Russian text when the message is null.
 */
package com.qualetix.totp

import androidx.compose.material3.SnackbarHostState

internal suspend fun showErrorSnackbar(
    snackbarHostState: SnackbarHostState,
    error: Throwable,
) {
    snackbarHostState.showSnackbar(
        error.message ?: "Не удалось открыть оплату.",
    )
}
