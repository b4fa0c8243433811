/*
 * Pairs AES-GCM ciphertext with the IV needed to decrypt it.
 */
package com.qualetix.totp.data.crypto

data class EncryptedValue(
    val ciphertext: ByteArray,
    val iv: ByteArray,
)
