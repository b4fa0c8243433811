/*
 * Shows a fixed account-deleted message in the snackbar host and suspends until it closes.
 */
package com.qualetix.totp

import androidx.compose.material3.SnackbarHostState

internal suspend fun showAccountDeletedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Аккаунт удалён.")
}
