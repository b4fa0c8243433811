/*
 * Shows a fixed code-added message in the snackbar host and suspends until it closes.
 */
package com.qualetix.totp

import androidx.compose.material3.SnackbarHostState

internal suspend fun showCodeAddedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Код добавлен.")
}
