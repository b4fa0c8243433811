/*
 * Fetches a checkout URL remotely, passing it or the thrown error to onResult.
 */
package com.qualetix.totp

suspend fun createCheckoutUrl(
    model: AccountsViewModel,
    onResult: (Result<String>) -> Unit,
) {
    onResult(
        runCatching {
            model.remoteSessionRepository.createCheckoutUrl()
        },
    )
}
