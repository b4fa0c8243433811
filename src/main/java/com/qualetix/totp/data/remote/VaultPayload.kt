/*
 * Converts OTP account data between domain accounts, JSON objects and drafts for creating
 * accounts. fromAccount drops the secret from a Pro-locked account that holds only
 * PRO_LOCKED_PLACEHOLDER_SECRET. toJson and fromJson round-trip every field, with JSON nulls for
 * absent values. toDraft needs a real secret, so locked payloads stop there.
 */
package com.qualetix.totp.data.remote

import com.qualetix.totp.domain.totp.OtpAccount
import com.qualetix.totp.domain.totp.OtpAccountDraft
import com.qualetix.totp.domain.totp.OtpAlgorithm
import org.json.JSONException
import org.json.JSONObject

/** Stand-in secret held by Pro-locked accounts in place of a real one. */
const val PRO_LOCKED_PLACEHOLDER_SECRET = "JBVGD3FQSBEY1QTX"

data class VaultPayload(
    val issuer: String?,
    val label: String,
    /** Null for a Pro-locked account that holds only the placeholder secret. */
    val secretBase32: String?,
    val algorithm: OtpAlgorithm,
    val digits: Int,
    val periodSeconds: Int,
    val proLocked: Boolean = false,
    val sortOrder: Long? = null,
) {
    /**
     * Throws IllegalArgumentException when the secret is null, so a locked payload never becomes a
     * draft. Callers must check secretBase32 or proLocked first.
     */
    fun toDraft(): OtpAccountDraft {
        val secret = requireNotNull(secretBase32) { "Secret is locked behind Pro." }
        return OtpAccountDraft(issuer, label, secret, algorithm, digits, periodSeconds)
    }

    /**
     * A null secret or sortOrder is written as JSONObject.NULL so the key stays present, and
     * fromJson reads it back as null. A null issuer is passed straight to put, and fromJson also
     * reads an absent issuer as null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("issuer", issuer)
        .put("label", label)
        .put("secretBase32", secretBase32 ?: JSONObject.NULL)
        .put("algorithm", algorithm.name)
        .put("digits", digits)
        .put("periodSeconds", periodSeconds)
        .put("proLocked", proLocked)
        .put("sortOrder", sortOrder ?: JSONObject.NULL)

    companion object {
        /** A locked account holding only the placeholder syncs a null secret. */
        fun fromAccount(account: OtpAccount) = VaultPayload(
            issuer = account.issuer,
            label = account.label,
            secretBase32 = account.secretBase32.takeUnless {
                // The secret is dropped only when both conditions hold. A locked account with any
                // other secret still syncs it, and an unlocked account keeps even a matching
                // value.
                account.proLocked && it == PRO_LOCKED_PLACEHOLDER_SECRET
            },
            algorithm = account.algorithm,
            digits = account.digits,
            periodSeconds = account.periodSeconds,
            proLocked = account.proLocked,
            sortOrder = account.sortOrder,
        )

        // A missing label, algorithm, digits or periodSeconds throws JSONException. An unknown
        // algorithm name makes valueOf throw IllegalArgumentException. Example: {"secretBase32":
        // null} with no proLocked key yields proLocked = true.
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject) = VaultPayload(
            issuer = json.optStringOrNull("issuer"),
            label = json.getString("label"),
            secretBase32 = json.optStringOrNull("secretBase32"),
            algorithm = OtpAlgorithm.valueOf(json.getString("algorithm")),
            digits = json.getInt("digits"),
            periodSeconds = json.getInt("periodSeconds"),
            // Without the flag, a null secret marks the account as locked.
            proLocked = json.optBoolean("proLocked", json.isNull("secretBase32")),
            sortOrder = if (json.isNull("sortOrder")) null else json.getLong("sortOrder"),
        )
    }
}

/**
 * isNull is true for both a missing key and an explicit JSON null, so either yields null. Any
 * other value is read with getString.
 */
@Throws(JSONException::class)
fun JSONObject.optStringOrNull(name: String): String? =
    if (isNull(name)) null else getString(name)
