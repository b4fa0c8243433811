/*
 * Describes one stored item: encrypted payload, optional decoded payload, version, deletion and
 * timestamps.
 */
package com.qualetix.totp.data.remote

data class VaultRemoteItem(
    val id: String,
    val clientId: String?,
    val encryptedPayload: String,
    val payload: VaultPayload?,
    val version: Int,
    val deletedAt: String?,
    val createdAt: String,
    val updatedAt: String,
)
