/*
 * Shows the given text on the shared snackbar host, with no action button and the default
 * duration.
 */
package com.qualetix.totp

import androidx.compose.material3.SnackbarHostState

/**
 * Suspends until dismissed; concurrent calls are shown one after another.
 */
internal suspend fun showGuidesErrorSnackbar(snackbarHostState: SnackbarHostState, message: String) {
    snackbarHostState.showSnackbar(message)
}
