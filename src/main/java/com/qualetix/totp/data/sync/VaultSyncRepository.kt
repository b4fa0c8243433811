package com.qualetix.totp.data.sync

/**
 * Private to this file, so only code here can read it.
 */
private const val FREE_SYNC_LIMIT = 5
