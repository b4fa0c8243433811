/*
 * Pairs a checkout URL string with an expiry value, both kept as strings.
 */
package com.qualetix.totp.data.remote

data class CheckoutHandoff(
    val checkoutUrl: String,
    val expiresAt: String,
)
