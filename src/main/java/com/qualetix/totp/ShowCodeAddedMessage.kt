/*
 * Shows a snackbar confirming that a code was added.
 */
package com.qualetix.totp

import androidx.compose.material3.SnackbarHostState

private suspend fun showCodeAddedMessage(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Код добавлен.")
}
