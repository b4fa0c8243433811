package com.qualetix.totp.domain.totp

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.pow

/**
 * Генератор TOTP-кодов.
 *
 * Алгоритм: RFC 6238 поверх RFC 4226 (HOTP).
 * 1. Число интервалов = текущее Unix-время в секундах / period.
 * 2. HMAC от counter → хеш.
 * 3. Dynamic truncation — выбираем 4 байта по смещению (последний байт хеша & 0x0F).
 * 4. Берём 31 бит (mask 0x7FFFFFFF) → остаток от деления на 10^digits → код.
 */
class TotpGenerator {

    /** Вариант, принимающий секрет в Base32. */
    fun generate(
        secretBase32: String,
        timestampMillis: Long = System.currentTimeMillis(),
        periodSeconds: Int = 30,
        digits: Int = 6,
        algorithm: OtpAlgorithm = OtpAlgorithm.SHA1,
    ): String = generate(
        secret = Base32.decode(secretBase32),
        timestampMillis = timestampMillis,
        periodSeconds = periodSeconds,
        digits = digits,
        algorithm = algorithm,
    )

    /**
     * Основной вариант генерации.
     *
     * @param secret сырой секрет в байтах (после Base32.decode)
     * @param timestampMillis текущее время в миллисекундах (по умолчанию — системные часы)
     * @param periodSeconds период кода (по умолчанию 30)
     * @param digits количество цифр в коде (от 6 до 8)
     * @param algorithm алгоритм HMAC
     */
    fun generate(
        secret: ByteArray,
        timestampMillis: Long = System.currentTimeMillis(),
        periodSeconds: Int = 30,
        digits: Int = 6,
        algorithm: OtpAlgorithm = OtpAlgorithm.SHA1,
    ): String {
        // SecretKeySpec rejects an empty key, and this check fails first with a clearer message.
        require(secret.isNotEmpty()) { "Secret is empty." }
        require(periodSeconds > 0) { "Period must be positive." }
        require(digits in 6..8) { "Digits must be between 6 and 8." }

        // Счётчик = количество интервалов длиной periodSeconds с эпохи Unix
        val counter = timestampMillis / 1000L / periodSeconds
        val hash = hmac(secret, counter, algorithm)

        // Dynamic truncation (RFC 4226 раздел 5.3):
        // смещение = последний байт хеша & 0x0F (0..15)
        val offset = hash.last().toInt() and 0x0F
        // Masking the top byte with 0x7F clears the sign bit, so the value and its remainder are
        // never negative; the 0xFF masks undo Byte sign extension.
        val binary = ((hash[offset].toInt() and 0x7F) shl 24) or
                ((hash[offset + 1].toInt() and 0xFF) shl 16) or
                ((hash[offset + 2].toInt() and 0xFF) shl 8) or
                (hash[offset + 3].toInt() and 0xFF)

        // padStart restores leading zeros, so a remainder of 4321 with 6 digits becomes "004321".
        return (binary % 10.0.pow(digits).toInt())
            .toString()
            .padStart(digits, '0')
    }

    /**
     * HMAC от 8-байтового big-endian counter-а.
     * Counter всегда пишем как 8 байт — это требование RFC 4226.
     */
    private fun hmac(secret: ByteArray, counter: Long, algorithm: OtpAlgorithm): ByteArray {
        val message = ByteArray(8)
        var remaining = counter
        // The least significant byte goes last, so counter 1 becomes 00 00 00 00 00 00 00 01.
        for (index in message.indices.reversed()) {
            message[index] = (remaining and 0xFF).toByte()
            remaining = remaining ushr 8
        }
        // Each call gets a fresh Mac, because Mac instances hold state and are not thread-safe.
        val mac = Mac.getInstance(algorithm.macName)
        mac.init(SecretKeySpec(secret, algorithm.macName))
        return mac.doFinal(message)
    }
}
