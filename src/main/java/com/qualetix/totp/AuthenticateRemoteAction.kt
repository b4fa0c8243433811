/*
 * Authenticates with the given email and password, then has the model sync if authenticated,
 * reporting the outcome through onResult.
 */
package com.qualetix.totp

import com.qualetix.totp.data.remote.RemoteSession

internal class AuthenticateRemoteAction(
    private val onResult: (Result<Unit>) -> Unit,
    private val authenticate: suspend (String, String) -> RemoteSession,
    private val cleanEmail: String,
    private val password: String,
    private val model: AccountsViewModel,
) {

    suspend operator fun invoke() {
        // map {} discards the block's value so onResult receives Result<Unit>; a failure passes
        // through unchanged.
        onResult(
            runCatching {
                authenticate(cleanEmail, password)
                model.syncIfAuthenticated()
            }.map { },
        )
    }
}
