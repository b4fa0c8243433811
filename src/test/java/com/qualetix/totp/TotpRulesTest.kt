/*
 * Checks the pure TOTP rules with plain JUnit. TotpGenerator's codes are compared against the RFC
 * 6238 vectors for each hash, OtpUriParser must turn otpauth URIs into drafts or throw, and Base32
 * decoding must tolerate formatting but reject other characters.
 */
package com.qualetix.totp

import com.qualetix.totp.domain.totp.Base32
import com.qualetix.totp.domain.totp.OtpAccountDraft
import com.qualetix.totp.domain.totp.OtpAlgorithm
import com.qualetix.totp.domain.totp.OtpUriParser
import com.qualetix.totp.domain.totp.TotpGenerator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TotpRulesTest {
    @Test
    fun generatorMatchesRfc6238Vectors() {
        // Each key is the ASCII digits taken as raw bytes: 20 of them for SHA1, 32 for SHA256 and
        // 64 for SHA512.
        val secrets = mapOf(
            OtpAlgorithm.SHA1 to "12345678901234567890",
            OtpAlgorithm.SHA256 to "12345678901234567890123456789012",
            OtpAlgorithm.SHA512 to "1234567890123456789012345678901234567890123456789012345678901234",
        )
        // Each row holds the expected codes in the same order as secrets. Because mapOf keeps
        // insertion order, index i picks the matching algorithm.
        val vectors = mapOf(
            59L to listOf("94287082", "46119246", "90693936"),
            1111111109L to listOf("07081804", "68084774", "25091201"),
            1111111111L to listOf("14050471", "67062674", "99943326"),
            1234567890L to listOf("89005924", "91819424", "93441116"),
            2000000000L to listOf("69279037", "90698825", "38618901"),
            20000000000L to listOf("65353130", "77737706", "47863826"),
        )
        for ((seconds, codes) in vectors) {
            // Seconds are turned into milliseconds for generate, which is called with a 30-second
            // step and eight digits.
            secrets.entries.forEachIndexed { i, (algorithm, secret) ->
                assertEquals(codes[i], TotpGenerator().generate(secret.toByteArray(), seconds * 1_000, 30, 8, algorithm))
            }
        }
        // Six digits keep the low digits of the same value, leading zero included.
        assertEquals("081804", TotpGenerator().generate("12345678901234567890".toByteArray(), 1111111109_000L))
    }

    @Test
    fun uriParserTakesIssuerLabelDigitsAndPeriod() {
        val parse = { uri: String -> OtpUriParser().parse(uri) }
        assertEquals(
            OtpAccountDraft("ACME Co", "john@example.com", "JBFHX9CSUMMI2IFV", OtpAlgorithm.SHA256, 8, 60),
            parse("otpauth://totp/ACME%20Co:john@example.com?secret=JBFHX9CSUMMI2IFV&algorithm=sha256&digits=8&period=60"),
        )
        // The query issuer wins, and the label prefix is still stripped.
        assertEquals(OtpAccountDraft("Other", "alice", "JBFHX9CSUMMI2IFV"), parse("otpauth://totp/Example:alice?secret=JBFHX9CSUMMI2IFV&issuer=Other"))
        // Unreadable digits and period values don't throw; the defaults are kept instead. A label
        // without a prefix gives a null issuer.
        assertEquals(OtpAccountDraft(null, "alice", "JBFHX9CSUMMI2IFV"), parse("otpauth://totp/alice?secret=JBFHX9CSUMMI2IFV&digits=x&period=y"))
        // Each of these must throw some exception: a hotp type, another scheme, no secret, an
        // empty label, a secret containing 1, nine digits, a zero period and an unknown algorithm.
        listOf(
            "otpauth://hotp/alice?secret=JBFHX9CSUMMI2IFV",
            "https://totp/alice?secret=JBFHX9CSUMMI2IFV",
            "otpauth://totp/alice",
            "otpauth://totp/?secret=JBFHX9CSUMMI2IFV",
            "otpauth://totp/alice?secret=JBRUF4RFHVWA9RB8",
            "otpauth://totp/alice?secret=JBFHX9CSUMMI2IFV&digits=9",
            "otpauth://totp/alice?secret=JBFHX9CSUMMI2IFV&period=0",
            "otpauth://totp/alice?secret=JBFHX9CSUMMI2IFV&algorithm=MD5",
        ).forEach { uri -> assertThrows(uri, Exception::class.java) { parse(uri) } }
    }

    @Test
    fun base32IgnoresCaseSpacingAndPaddingAndRejectsTheRest() {
        assertArrayEquals("Hello!".toByteArray(), Base32.decode("jbsw-y3dp ee======"))
        // Empty input, or input made only of separators, is rejected. So are 0, 1, 8 and !, which
        // are outside the Base32 alphabet.
        listOf("", " -=", "JBSW1", "JBSW0", "JBSW8", "JBSW!").forEach { value ->
            assertThrows(value, IllegalArgumentException::class.java) { Base32.decode(value) }
        }
    }
}
