/*
 * Holds a stored TOTP account: its secret and code settings, plus timestamps, a version, a sync
 * status and flags. The sort order defaults to the creation time.
 */
package com.qualetix.totp.domain.totp

data class OtpAccount(
    val id: String,
    val issuer: String?,
    val label: String,
    val secretBase32: String,
    val algorithm: OtpAlgorithm = OtpAlgorithm.SHA1,
    val digits: Int = 6,
    val periodSeconds: Int = 30,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    val remoteId: String? = null,
    val deletedAtMillis: Long? = null,
    val lastSyncedAtMillis: Long? = null,
    val version: Long = 1,
    val syncStatus: SyncStatus = SyncStatus.LOCAL_ONLY,
    val sortOrder: Long = createdAtMillis,
    val proLocked: Boolean = false,
    val syncLimited: Boolean = false,
)
