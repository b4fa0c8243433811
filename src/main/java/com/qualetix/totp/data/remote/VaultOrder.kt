/*
 * Carries ordered item ids, a version number and an optional update time.
 */
package com.qualetix.totp.data.remote

data class VaultOrder(
    val itemIds: List<String>,
    val version: Int,
    val updatedAt: String?,
)
