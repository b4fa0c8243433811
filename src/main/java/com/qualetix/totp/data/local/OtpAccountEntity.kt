package com.qualetix.totp.data.local

import com.qualetix.totp.data.crypto.EncryptedValue
import com.qualetix.totp.data.crypto.SecretCryptoManager
import com.qualetix.totp.data.remote.PRO_LOCKED_PLACEHOLDER_SECRET
import com.qualetix.totp.data.remote.VaultPayload
import com.qualetix.totp.domain.totp.OtpAccount
import com.qualetix.totp.domain.totp.OtpAccountDraft
import com.qualetix.totp.domain.totp.OtpAlgorithm
import com.qualetix.totp.domain.totp.SyncStatus
import java.util.UUID

data class OtpAccountEntity(
    val id: String,
    val issuer: String?,
    val label: String,
    val secretCiphertext: ByteArray,
    val secretIv: ByteArray,
    val algorithm: String,
    val digits: Int,
    val periodSeconds: Int,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    val remoteId: String?,
    val deletedAtMillis: Long?,
    val lastSyncedAtMillis: Long?,
    val version: Long,
    val syncStatus: String,
    val conflictRemoteId: String?,
    val conflictRemotePayload: String?,
    val conflictRemoteVersion: Long?,
    val conflictRemoteDeletedAtMillis: Long?,
    val conflictRemoteUpdatedAtMillis: Long?,
    val sortOrder: Long,
    val proLocked: Boolean
) {
    /**
     * Decrypts the secret using the IV stored beside it. valueOf throws IllegalArgumentException
     * if algorithm or syncStatus is not an exact constant name. The conflict fields are not
     * carried into the domain object.
     */
    fun toDomain(cryptoManager: SecretCryptoManager): OtpAccount = OtpAccount(
        id = id,
        issuer = issuer,
        label = label,
        secretBase32 = cryptoManager.decrypt(EncryptedValue(secretCiphertext, secretIv)),
        algorithm = OtpAlgorithm.valueOf(algorithm),
        digits = digits,
        periodSeconds = periodSeconds,
        createdAtMillis = createdAtMillis,
        updatedAtMillis = updatedAtMillis,
        remoteId = remoteId,
        deletedAtMillis = deletedAtMillis,
        lastSyncedAtMillis = lastSyncedAtMillis,
        version = version,
        syncStatus = SyncStatus.valueOf(syncStatus),
        sortOrder = sortOrder,
        proLocked = proLocked
    )

    companion object {
        // By default nowMillis is read from the wall clock. It sets created, updated and sortOrder
        // to one value, so a new account's sort key equals its creation time.
        fun fromDraft(
            draft: OtpAccountDraft,
            cryptoManager: SecretCryptoManager,
            nowMillis: Long = System.currentTimeMillis()
        ): OtpAccountEntity {
            val encryptedSecret = cryptoManager.encrypt(draft.secretBase32)

            // The local id is a fresh random UUID. remoteId and lastSyncedAtMillis stay null
            // because the row has not reached the server yet.
            return OtpAccountEntity(
                id = UUID.randomUUID().toString(),
                issuer = draft.issuer,
                label = draft.label,
                secretCiphertext = encryptedSecret.ciphertext,
                secretIv = encryptedSecret.iv,
                algorithm = draft.algorithm.name,
                digits = draft.digits,
                periodSeconds = draft.periodSeconds,
                createdAtMillis = nowMillis,
                updatedAtMillis = nowMillis,
                remoteId = null,
                deletedAtMillis = null,
                lastSyncedAtMillis = null,
                version = 1L,
                syncStatus = "PENDING_CREATE",
                conflictRemoteId = null,
                conflictRemotePayload = null,
                conflictRemoteVersion = null,
                conflictRemoteDeletedAtMillis = null,
                conflictRemoteUpdatedAtMillis = null,
                sortOrder = nowMillis,
                proLocked = false
            )
        }

        // Builds a row for a server record whose secret arrived as a draft. The caller supplies
        // the local id, remote id, version and timestamps, and syncedAtMillis records when sync
        // wrote the row.
        fun fromRemoteDraft(
            id: String,
            remoteId: String,
            draft: OtpAccountDraft,
            cryptoManager: SecretCryptoManager,
            createdAtMillis: Long,
            updatedAtMillis: Long,
            version: Long,
            deletedAtMillis: Long?,
            syncedAtMillis: Long
        ): OtpAccountEntity {
            // The secret is encrypted with this device's SecretCryptoManager, whatever form the
            // server held it in.
            val encryptedSecret = cryptoManager.encrypt(draft.secretBase32)
            // sortOrder falls back to the creation time and proLocked is always false here, unlike
            // fromRemotePayload.
            return OtpAccountEntity(
                id = id,
                issuer = draft.issuer,
                label = draft.label,
                secretCiphertext = encryptedSecret.ciphertext,
                secretIv = encryptedSecret.iv,
                algorithm = draft.algorithm.name,
                digits = draft.digits,
                periodSeconds = draft.periodSeconds,
                createdAtMillis = createdAtMillis,
                updatedAtMillis = updatedAtMillis,
                remoteId = remoteId,
                deletedAtMillis = deletedAtMillis,
                lastSyncedAtMillis = syncedAtMillis,
                version = version,
                syncStatus = "SYNCED",
                conflictRemoteId = null,
                conflictRemotePayload = null,
                conflictRemoteVersion = null,
                conflictRemoteDeletedAtMillis = null,
                conflictRemoteUpdatedAtMillis = null,
                sortOrder = createdAtMillis,
                proLocked = false
            )
        }

        // Works like fromRemoteDraft, but the sort position and lock state are read from the
        // payload instead of being fixed.
        fun fromRemotePayload(
            id: String,
            remoteId: String,
            payload: VaultPayload,
            cryptoManager: SecretCryptoManager,
            createdAtMillis: Long,
            updatedAtMillis: Long,
            version: Long,
            deletedAtMillis: Long?,
            syncedAtMillis: Long
        ): OtpAccountEntity {
            // A payload without a secret stores a placeholder and the account is marked locked below.
            val encryptedSecret = cryptoManager.encrypt(payload.secretBase32 ?: PRO_LOCKED_PLACEHOLDER_SECRET)
            // Example: if payload.sortOrder is null and createdAtMillis is 500, sortOrder becomes
            // 500. If proLocked is false but secretBase32 is null, proLocked becomes true and the
            // stored secret is the encrypted placeholder.
            return OtpAccountEntity(
                id = id,
                issuer = payload.issuer,
                label = payload.label,
                secretCiphertext = encryptedSecret.ciphertext,
                secretIv = encryptedSecret.iv,
                algorithm = payload.algorithm.name,
                digits = payload.digits,
                periodSeconds = payload.periodSeconds,
                createdAtMillis = createdAtMillis,
                updatedAtMillis = updatedAtMillis,
                remoteId = remoteId,
                deletedAtMillis = deletedAtMillis,
                lastSyncedAtMillis = syncedAtMillis,
                version = version,
                syncStatus = "SYNCED",
                conflictRemoteId = null,
                conflictRemotePayload = null,
                conflictRemoteVersion = null,
                conflictRemoteDeletedAtMillis = null,
                conflictRemoteUpdatedAtMillis = null,
                sortOrder = payload.sortOrder ?: createdAtMillis,
                proLocked = payload.proLocked || payload.secretBase32 == null
            )
        }
    }
}
