/*
 * Checks a PIN on the default dispatcher and passes the boolean outcome to onResult.
 */
package com.qualetix.totp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun verifyPinInBackground(
    model: AccountsViewModel,
    pin: String,
    onResult: (Boolean) -> Unit,
) {
    // Unlike setPinInBackground, this call has no runCatching, so any exception propagates to the
    // caller and onResult is not called.
    val isValid = withContext(Dispatchers.Default) {
        model.securitySettingsRepository.verifyPin(pin)
    }
    onResult(isValid)
}
