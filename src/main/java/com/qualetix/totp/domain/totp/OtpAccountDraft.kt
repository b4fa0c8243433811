/*
 * Holds the fields of an account without id, timestamps or sync state, using the same code
 * defaults.
 */
package com.qualetix.totp.domain.totp

data class OtpAccountDraft(
    val issuer: String?,
    val label: String,
    val secretBase32: String,
    val algorithm: OtpAlgorithm = OtpAlgorithm.SHA1,
    val digits: Int = 6,
    val periodSeconds: Int = 30,
)
