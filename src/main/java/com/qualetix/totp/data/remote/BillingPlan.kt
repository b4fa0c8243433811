/*
 * Plan record pairing a period in months with a label and integer amount.
 */
package com.qualetix.totp.data.remote

data class BillingPlan(
    val periodMonths: Int,
    val label: String,
    val amountRub: Int,
)
