/*
 * Encrypts a list of OTP accounts into a password-protected text backup and restores account
 * drafts from it. Export turns the accounts into a payload, derives an AES key from the password
 * and a random salt with PBKDF2, encrypts with AES-GCM under a random IV, and writes key=value
 * lines holding the parameters, salt, IV and ciphertext. Import parses those lines, rejects any
 * parameter that differs from the constants, derives the key again from the stored salt and
 * decrypts before parsing the payload. Both directions share deriveKey and the companion
 * constants, so changing either changes which existing backups can be read.
 */
package com.qualetix.totp.domain.backup

import com.qualetix.totp.domain.totp.OtpAccount
import com.qualetix.totp.domain.totp.OtpAccountDraft
import com.qualetix.totp.domain.totp.OtpAlgorithm
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

class EncryptedBackupManager {
    fun export(accounts: List<OtpAccount>, password: String): String {
        require(password.length >= MIN_PASSWORD_LENGTH) {
            "Пароль резервной копии должен содержать минимум $MIN_PASSWORD_LENGTH символов."
        }
        // A fresh salt and IV are made for every export, so one password gives a different key and
        // ciphertext each time, and a GCM IV is not reused under the same key.
        val salt = ByteArray(SALT_BYTES).also(SecureRandom()::nextBytes)
        val iv = ByteArray(IV_BYTES).also(SecureRandom()::nextBytes)
        val key = deriveKey(password, salt)
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
        }
        // GCM doFinal appends the 128-bit tag to the ciphertext, so the output is 16 bytes longer
        // than the UTF-8 payload.
        val ciphertext = cipher.doFinal(createPayload(accounts).encodeToByteArray())

        // Import compares these header values literally, so they must stay in step with the checks
        // there.
        return listOf(
            "format=$FORMAT",
            "kdf=PBKDF2WithHmacSHA256",
            "iterations=$PBKDF2_ITERATIONS",
            "cipher=AES-256-GCM",
            "salt=${salt.base64()}",
            "iv=${iv.base64()}",
            "ciphertext=${ciphertext.base64()}",
        ).joinToString("\n")
    }

    fun import(backupText: String, password: String): List<OtpAccountDraft> {
        require(password.isNotBlank()) { "Введите пароль резервной копии." }
        // Each line is split at its first '=', so base64 padding stays in the value: "salt=AbC="
        // gives key "salt" and value "AbC=". A line with no '=' maps to an empty value, and if a
        // key repeats, the later line wins.
        val lines = backupText
            .lineSequence()
            .filter { it.isNotBlank() }
            .associate { line ->
                line.substringBefore('=') to line.substringAfter('=', "")
            }

        require(lines["format"] == FORMAT) { "Неподдерживаемый формат резервной копии." }
        require(lines["kdf"] == "PBKDF2WithHmacSHA256") { "Неподдерживаемый KDF." }
        require(lines["iterations"]?.toIntOrNull() == PBKDF2_ITERATIONS) {
            "Неподдерживаемое число итераций."
        }
        require(lines["cipher"] == "AES-256-GCM") { "Неподдерживаемый алгоритм шифрования." }

        // getValue throws NoSuchElementException when a line is absent, and the decoder throws
        // IllegalArgumentException on invalid base64.
        val salt = lines.getValue("salt").base64ToBytes()
        val iv = lines.getValue("iv").base64ToBytes()
        val ciphertext = lines.getValue("ciphertext").base64ToBytes()
        val key = deriveKey(password, salt)
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
        }
        // A wrong password or altered data fails tag verification here with AEADBadTagException,
        // so parsePayload never sees unauthenticated bytes.
        val payload = cipher.doFinal(ciphertext).decodeToString()
        return parsePayload(payload)
    }

    // One account per line; text fields are base64-encoded and all fields are joined with '|'.
    private fun createPayload(accounts: List<OtpAccount>): String =
        accounts.joinToString("\n") { account ->
            listOf(
                account.issuer.orEmpty().base64(),
                account.label.base64(),
                account.secretBase32.base64(),
                account.algorithm.name,
                account.digits.toString(),
                account.periodSeconds.toString(),
            ).joinToString("|")
        }

    private fun parsePayload(payload: String): List<OtpAccountDraft> =
        payload
            .lineSequence()
            .filter { it.isNotBlank() }
            .map { line ->
                val parts = line.split('|')
                // The text fields are base64, which has no '|', so any line that does not split
                // into exactly six parts is corrupt.
                require(parts.size == 6) { "Повреждённая резервная копия." }
                // A blank issuer becomes null, which reverses orEmpty in export. An unknown
                // algorithm name makes valueOf throw, and non-numeric digits or periods make toInt
                // throw.
                OtpAccountDraft(
                    issuer = parts[0].base64ToBytes().decodeToString().ifBlank { null },
                    label = parts[1].base64ToBytes().decodeToString(),
                    secretBase32 = parts[2].base64ToBytes().decodeToString(),
                    algorithm = OtpAlgorithm.valueOf(parts[3]),
                    digits = parts[4].toInt(),
                    periodSeconds = parts[5].toInt(),
                )
            }
            .toList()

    private fun deriveKey(password: String, salt: ByteArray): SecretKeySpec {
        val spec = PBEKeySpec(
            password.toCharArray(),
            salt,
            PBKDF2_ITERATIONS,
            KEY_BITS,
        )
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        // The 256 derived bits are used directly as the raw bytes of an AES-256 key.
        return SecretKeySpec(factory.generateSecret(spec).encoded, "AES")
    }

    private fun String.base64(): String = encodeToByteArray().base64()

    private fun ByteArray.base64(): String = Base64.getEncoder().encodeToString(this)

    /**
     * The decoder uses the same standard alphabet as the encoder above, not the URL-safe one.
     */
    private fun String.base64ToBytes(): ByteArray = Base64.getDecoder().decode(this)

    private companion object {
        const val FORMAT = "totp-backup-v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val MIN_PASSWORD_LENGTH = 8
        const val PBKDF2_ITERATIONS = 180_000
        const val KEY_BITS = 256
        const val SALT_BYTES = 16
        const val IV_BYTES = 12
        const val GCM_TAG_BITS = 128
    }
}
