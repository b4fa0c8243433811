/*
 * Builds a create-request JSON body from the payload's own toJson output and version.
 */
package com.qualetix.totp.data.remote

import org.json.JSONObject

data class VaultItemCreateRequest(
    val clientId: String? = null,
    val payload: VaultPayload,
    val version: Int,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("payload", payload.toJson())
        .put("version", version)
        .apply {
            // A null clientId leaves the key out rather than writing a JSON null.
            clientId?.let { put("clientId", it) }
        }
}
