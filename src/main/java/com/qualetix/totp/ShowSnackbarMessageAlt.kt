package com.qualetix.totp

import androidx.compose.material3.SnackbarHostState

/**
 * Suspends until dismissed; concurrent calls are shown one after another.
 */
internal suspend fun showSnackbarMessageAlt(snackbarHostState: SnackbarHostState, message: String) {
    snackbarHostState.showSnackbar(message)
}
