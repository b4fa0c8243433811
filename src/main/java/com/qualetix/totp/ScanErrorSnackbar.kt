package com.qualetix.totp

import androidx.compose.material3.SnackbarHostState

/**
 * Uses a fixed text when the error has no message.
 */
suspend fun showScanError(snackbarHostState: SnackbarHostState, error: Throwable) {
    snackbarHostState.showSnackbar(
        error.message ?: "Не удалось прочитать QR-код из изображения."
    )
}
