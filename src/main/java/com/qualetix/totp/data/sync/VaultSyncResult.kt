/*
 * Counts from one syncPending run: pushed accounts, applied remote items and all current conflict
 * rows.
 */
package com.qualetix.totp.data.sync

data class VaultSyncResult(
    val pushedCount: Int,
    val pulledCount: Int,
    val conflictCount: Int
)
