/*
 * Reports a failed TOTP QR recognition in a snackbar, using the throwable's message or a fixed
 * fallback.
 */
package com.qualetix.totp

import androidx.compose.material3.SnackbarHostState

internal suspend fun showQrRecognitionFailureMessage(
    snackbarHostState: SnackbarHostState,
    throwable: Throwable
) {
    snackbarHostState.showSnackbar(
        message = throwable.message ?: "Не удалось распознать TOTP QR."
    )
}
