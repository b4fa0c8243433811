/*
 * Holds an account's email, pro status with optional end, and password flag.
 */
package com.qualetix.totp.data.remote

data class AccountProfile(
    val email: String,
    val isPro: Boolean,
    val proUntil: String?,
    val hasPassword: Boolean,
)
