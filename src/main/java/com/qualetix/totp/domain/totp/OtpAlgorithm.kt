/*
 * Lists HMAC algorithms, each carrying its javax.crypto Mac algorithm name.
 */
package com.qualetix.totp.domain.totp

enum class OtpAlgorithm(val macName: String) {
    SHA1("HmacSHA1"),
    SHA256("HmacSHA256"),
    SHA512("HmacSHA512"),
}
