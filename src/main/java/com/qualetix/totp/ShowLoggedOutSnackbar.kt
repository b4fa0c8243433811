/*
 * Shows a fixed logged-out message in the snackbar host and suspends until it closes.
 */
package com.qualetix.totp

import androidx.compose.material3.SnackbarHostState

internal suspend fun showLoggedOutSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Вы вышли из аккаунта.")
}
