/*
 * Reports a failed QR code addition in a snackbar, using the throwable's message or a fixed
 * fallback.
 */
package com.qualetix.totp

import androidx.compose.material3.SnackbarHostState

internal suspend fun showQrAddFailureMessage(
    snackbarHostState: SnackbarHostState,
    throwable: Throwable
) {
    snackbarHostState.showSnackbar(
        message = throwable.message ?: "Не удалось добавить код."
    )
}
