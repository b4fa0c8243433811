/*
 * Shows a fixed Russian notice in a snackbar and suspends until the snackbar is dismissed.
 */
package com.qualetix.totp

import androidx.compose.material3.SnackbarHostState

internal suspend fun showPasswordChangedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(message = "Пароль изменён. Войдите снова.")
}
