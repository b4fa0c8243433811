/*
 * Saves a new issuer and label for the account with this id, then passes success or the thrown
 * exception to onResult.
 */
package com.qualetix.totp

private suspend fun updateAccountMetadataInBackground(
    model: AccountsViewModel,
    id: String,
    cleanIssuer: String,
    cleanLabel: String,
    onResult: (Result<Unit>) -> Unit,
) {
    val result = runCatching {
        model.repository.updateAccountMetadata(id, cleanIssuer, cleanLabel)
    }
    onResult(result)
}
