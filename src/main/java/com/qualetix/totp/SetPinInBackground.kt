/*
 * Sets the PIN on the default dispatcher and passes success or any thrown exception to onResult.
 */
package com.qualetix.totp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun setPinInBackground(
    model: AccountsViewModel,
    pin: String,
    onResult: (Result<Unit>) -> Unit,
) {
    val result = runCatching {
        // Moves the PIN work off the caller's thread, and onResult then runs back in the caller's
        // context.
        withContext(Dispatchers.Default) {
            model.securitySettingsRepository.setPin(pin)
        }
    }
    onResult(result)
}
