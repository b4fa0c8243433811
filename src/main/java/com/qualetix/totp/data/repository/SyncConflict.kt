/*
 * Pairs a local account with remote state: whether a remote snapshot exists, plus optional
 * deletion and update times.
 */
package com.qualetix.totp.data.repository

import com.qualetix.totp.domain.totp.OtpAccount

data class SyncConflict(
    val localAccount: OtpAccount,
    val hasRemoteSnapshot: Boolean,
    val remoteDeletedAtMillis: Long?,
    val remoteUpdatedAtMillis: Long?,
)
