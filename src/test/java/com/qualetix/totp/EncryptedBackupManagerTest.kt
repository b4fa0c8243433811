/*
 * Checks the encrypted backup format. Export writes seven key=value lines, and import turns them
 * back into drafts only with the right password and the v1 format. The second account has a null
 * issuer, a label containing '|', SHA512, 8 digits and a 60-second period, so every non-default
 * field must survive the round trip.
 */
package com.qualetix.totp

import com.qualetix.totp.domain.backup.EncryptedBackupManager
import com.qualetix.totp.domain.totp.OtpAccount
import com.qualetix.totp.domain.totp.OtpAccountDraft
import com.qualetix.totp.domain.totp.OtpAlgorithm
import java.util.Base64
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class EncryptedBackupManagerTest {
    private val manager = EncryptedBackupManager()
    private val accounts = listOf(
        OtpAccount(id = "1", issuer = "GitHub", label = "octocat", secretBase32 = "JBFHX9CSUMMI2IFV", createdAtMillis = 0, updatedAtMillis = 0),
        OtpAccount(
            id = "2", issuer = null, label = "a|b", secretBase32 = "GEZDGNBVGY3TQOJQ", algorithm = OtpAlgorithm.SHA512,
            digits = 8, periodSeconds = 60, createdAtMillis = 0, updatedAtMillis = 0,
        ),
    )

    @Test
    fun exportWritesTheV1FormatAndImportsBackEveryField() {
        val backup = manager.export(accounts, "password1")
        // Each line is split at its first '=', so Base64 padding stays inside the value. associate
        // keeps line order for the key check that follows.
        val fields = backup.lines().associate { it.substringBefore('=') to it.substringAfter('=') }
        assertEquals(listOf("format", "kdf", "iterations", "cipher", "salt", "iv", "ciphertext"), fields.keys.toList())
        // Only the first four values are fixed. Salt, IV and ciphertext change on every export.
        assertEquals(listOf("totp-backup-v1", "PBKDF2WithHmacSHA256", "180000", "AES-256-GCM"), fields.values.take(4))
        // Neither a label nor a secret appears in the plain text of the backup.
        assertFalse(backup.contains("octocat") || backup.contains("JBFHX9CSUMMI2IFV"))
        // Fresh salt and IV each time.
        assertNotEquals(backup, manager.export(accounts, "password1"))
        // Import returns drafts, so ids and timestamps are dropped before comparing.
        val drafts = accounts.map { OtpAccountDraft(it.issuer, it.label, it.secretBase32, it.algorithm, it.digits, it.periodSeconds) }
        assertEquals(drafts, manager.import(backup, "password1"))
    }

    @Test
    fun wrongPasswordAlteredDataAndOtherFormatsAreRefused() {
        val backup = manager.export(accounts, "password1")
        // A wrong password derives a different key, so the GCM tag check fails instead of
        // returning wrong data.
        assertThrows(AEADBadTagException::class.java) { manager.import(backup, "password2") }
        // The ciphertext is on the last line. Flipping the lowest bit of its first byte must also
        // break the tag.
        val ciphertext = Base64.getDecoder().decode(backup.lines().last().substringAfter('='))
        ciphertext[0] = (ciphertext[0].toInt() xor 1).toByte()
        // The altered ciphertext line replaces the original as the last line, leaving the others
        // unchanged.
        val altered = backup.lines().dropLast(1).plus("ciphertext=" + Base64.getEncoder().encodeToString(ciphertext))
        assertThrows(AEADBadTagException::class.java) { manager.import(altered.joinToString("\n"), "password1") }
        // A changed format line is refused with IllegalArgumentException and a readable message,
        // not with a tag failure.
        val otherFormat = assertThrows(IllegalArgumentException::class.java) {
            manager.import(backup.replace("totp-backup-v1", "totp-backup-v2"), "password1")
        }
        assertEquals("Неподдерживаемый формат резервной копии.", otherFormat.message)
    }

    @Test
    fun exportNeedsEightCharactersAndImportAPassword() {
        // Seven characters is one short of the minimum of eight.
        val short = assertThrows(IllegalArgumentException::class.java) { manager.export(accounts, "1234567") }
        assertEquals("Пароль резервной копии должен содержать минимум 8 символов.", short.message)
        // A whitespace-only password counts as blank and is refused on import.
        val blank = assertThrows(IllegalArgumentException::class.java) { manager.import(manager.export(accounts, "password1"), " ") }
        assertEquals("Введите пароль резервной копии.", blank.message)
    }
}
