/*
 * Runs the given email action with the normalized address and reports success or the caught
 * failure.
 */
package com.qualetix.totp

suspend fun AccountsViewModel.requestAuthEmail(
    onResult: (Result<Unit>) -> Unit,
    action: suspend (String) -> Unit,
    normalizedEmail: String
) {
    val result = runCatching {
        action(normalizedEmail)
    }
    onResult(result.map { })
}
