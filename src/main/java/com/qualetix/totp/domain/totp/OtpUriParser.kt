package com.qualetix.totp.domain.totp

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale

class OtpUriParser {
    fun parse(value: String): OtpAccountDraft {
        val uri = URI(value)
        require(uri.scheme == "otpauth") { "OTP URI scheme must be otpauth." }
        require(uri.host == "totp") { "Only TOTP URIs are supported." }

        // With no query, rawQuery is null, so the map is empty and the secret check below fails.
        val query = parseQuery(uri.rawQuery.orEmpty())
        val secret = query["secret"]?.trim().orEmpty()
        require(secret.isNotEmpty()) { "OTP URI is missing secret." }
        // Fails early if the secret is not valid Base32
        Base32.decode(secret)

        val label = uri.rawPath
            ?.removePrefix("/")
            ?.let(::decode)
            ?.takeIf { it.isNotBlank() }
            ?: error("OTP URI is missing label.")
        val issuerFromQuery = query["issuer"]?.takeIf { it.isNotBlank() }
        // For label "Acme:bob" the issuer is "Acme", unless the query has a non-blank issuer,
        // which takes priority.
        val issuerFromLabel = label.substringBefore(':', missingDelimiterValue = "").takeIf {
            label.contains(':') && it.isNotBlank()
        }
        val issuer = issuerFromQuery ?: issuerFromLabel
        val accountName = if (issuerFromLabel != null) {
            label.substringAfter(':').ifBlank { label }
        } else {
            label
        }

        val algorithm = query["algorithm"]?.let(::parseAlgorithm) ?: OtpAlgorithm.SHA1
        // Non-numeric digits or period silently fall back to the default; only numbers out of
        // range throw.
        val digits = query["digits"]?.toIntOrNull()?.also { require(it in 6..8) { "OTP digits must be between 6 and 8." } } ?: 6
        val periodSeconds = query["period"]?.toIntOrNull()?.also { require(it > 0) { "OTP period must be positive." } } ?: 30

        return OtpAccountDraft(
            issuer = issuer,
            label = accountName,
            secretBase32 = secret,
            algorithm = algorithm,
            digits = digits,
            periodSeconds = periodSeconds,
        )
    }

    private fun parseAlgorithm(value: String): OtpAlgorithm =
        OtpAlgorithm.entries.firstOrNull { it.name == value.uppercase(Locale.ROOT) }
            ?: error("Unsupported OTP algorithm: $value")

    private fun parseQuery(rawQuery: String): Map<String, String> =
        rawQuery
            .split('&')
            .filter { it.isNotBlank() }
            .associate {
                val key = it.substringBefore('=')
                val value = it.substringAfter('=', missingDelimiterValue = "")
                // A repeated key keeps its last value, and a pair without "=" maps to an empty
                // string.
                decode(key) to decode(value)
            }

    private fun decode(value: String): String =
        URLDecoder.decode(value, StandardCharsets.UTF_8)
}
