/*
 * Decodes Base32 text by shifting each character's 5-bit value into a buffer and emitting one byte
 * whenever at least 8 bits have built up.
 */
package com.qualetix.totp.domain.totp

object Base32 {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    fun decode(value: String): ByteArray {
        // Spaces, dashes and padding are dropped and case is ignored.
        val cleaned = value.uppercase()
            .filterNot { it == ' ' || it == '-' || it == '=' }
        require(cleaned.isNotEmpty()) { "Base32 secret is empty." }

        var buffer = 0
        var bitsLeft = 0
        val bytes = mutableListOf<Byte>()

        for (char in cleaned) {
            val charValue = ALPHABET.indexOf(char)
            require(charValue >= 0) { "Invalid Base32 character: $char" }
            buffer = (buffer shl 5) or charValue
            bitsLeft += 5

            // For example, M=12 then Y=24 gives a buffer of 408 holding 10 bits, so 408 shr 2 =
            // 102 is emitted and 2 bits stay; fewer than 8 bits left at the end are discarded.
            if (bitsLeft >= 8) {
                bytes += ((buffer shr (bitsLeft - 8)) and 0xFF).toByte()
                bitsLeft -= 8
            }
        }

        return bytes.toByteArray()
    }
}
