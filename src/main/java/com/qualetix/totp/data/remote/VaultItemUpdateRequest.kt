/*
 * Builds a partial update JSON body in which every field is optional and skipped when null.
 */
package com.qualetix.totp.data.remote

import org.json.JSONObject

data class VaultItemUpdateRequest(
    val payload: VaultPayload? = null,
    val version: Int? = null,
    val deletedAt: String? = null,
) {
    /**
     * With all three fields null, toJson returns an empty JSON object.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        payload?.let { put("payload", it.toJson()) }
        version?.let { put("version", it) }
        deletedAt?.let { put("deletedAt", it) }
    }
}
