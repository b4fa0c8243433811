/*
 * Shows the caller's message in the snackbar host and suspends until it closes.
 */
package com.qualetix.totp

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSnackbarMessage(snackbarHostState: SnackbarHostState, message: String) {
    snackbarHostState.showSnackbar(message)
}
