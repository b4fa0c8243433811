/*
 * Subscription state: a pro flag plus an optional end value, null when absent.
 */
package com.qualetix.totp.data.remote

data class BillingSubscription(
    val isPro: Boolean,
    val proUntil: String?,
)
