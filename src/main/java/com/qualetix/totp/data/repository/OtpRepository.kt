package com.qualetix.totp.data.repository

import com.qualetix.totp.data.crypto.SecretCryptoManager
import com.qualetix.totp.data.local.OtpAccountDao
import com.qualetix.totp.data.local.OtpAccountEntity
import com.qualetix.totp.data.remote.VaultPayload
import com.qualetix.totp.domain.backup.EncryptedBackupManager
import com.qualetix.totp.domain.totp.OtpAccount
import com.qualetix.totp.domain.totp.OtpAccountDraft
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONObject

class OtpRepository(
    private val dao: OtpAccountDao,
    private val cryptoManager: SecretCryptoManager,
) {
    /**
     * Created here rather than injected, and used only by parseConflictPayload as the
     * encrypted-backup fallback.
     */
    private val backupManager = EncryptedBackupManager()

    fun observeAccounts(): Flow<List<OtpAccount>> {
        return dao.observeAll().map { accounts ->
            accounts.map { it.toDomain(cryptoManager) }
        }
    }

    /**
     * The second argument only records whether a payload exists, so listing conflicts never
     * decodes payloads and needs no vault password.
     */
    fun observeConflicts(): Flow<List<SyncConflict>> {
        return dao.observeConflicts().map { accounts ->
            accounts.map { entity ->
                SyncConflict(
                    entity.toDomain(cryptoManager),
                    entity.conflictRemotePayload != null,
                    entity.conflictRemoteDeletedAtMillis,
                    entity.conflictRemoteUpdatedAtMillis,
                )
            }
        }
    }

    suspend fun addAccount(draft: OtpAccountDraft) {
        dao.insert(OtpAccountEntity.fromDraft(draft, cryptoManager))
    }

    suspend fun addAccounts(drafts: List<OtpAccountDraft>) {
        dao.insertAll(drafts.map { OtpAccountEntity.fromDraft(it, cryptoManager) })
    }

    suspend fun updateAccountMetadata(id: String, issuer: String?, label: String) {
        dao.updateMetadata(id, issuer, label, System.currentTimeMillis())
    }

    /**
     * The list position becomes the sort order, so ["b", "a"] gives b order 0 and a order 1. Ids
     * left out keep their old order, and each id is a separate DAO call.
     */
    suspend fun reorderAccounts(orderedIds: List<String>) {
        orderedIds.forEachIndexed { index, accountId ->
            dao.updateSortOrderLocally(accountId, index.toLong())
        }
    }

    /**
     * Marks the row with a deletion time instead of removing it, unlike deleteAll below.
     */
    suspend fun deleteAccount(id: String) {
        dao.markDeleted(id, System.currentTimeMillis())
    }

    suspend fun deleteAllAccounts() {
        dao.deleteAll()
    }

    suspend fun keepLocalConflict(id: String) {
        dao.keepLocalConflict(id, System.currentTimeMillis())
    }

    suspend fun dismissConflict(id: String) {
        dao.dismissConflict(id, System.currentTimeMillis())
    }

    /**
     * Returns null when the row is missing, has no snapshot payload, or the payload fails both
     * parse paths.
     */
    suspend fun previewRemoteConflict(id: String, vaultPassword: String): OtpAccountDraft? {
        val entity = dao.getById(id) ?: return null
        val payload = entity.conflictRemotePayload ?: return null
        return parseConflictPayload(payload, vaultPassword)
    }

    /**
     * A missing row returns quietly. A missing remote id or update time throws
     * IllegalStateException, and the remote id falls back to the row's own remoteId.
     */
    suspend fun acceptRemoteConflict(id: String, vaultPassword: String) {
        val entity = dao.getById(id) ?: return
        val remoteId = entity.conflictRemoteId ?: entity.remoteId
            ?: error("Remote snapshot is missing remote id.")
        val updatedAtMillis = entity.conflictRemoteUpdatedAtMillis
            ?: error("Remote snapshot is missing updated timestamp.")
        val now = System.currentTimeMillis()
        val remoteDeletedAtMillis = entity.conflictRemoteDeletedAtMillis
        // A remote deletion is applied before the payload is read, so it needs neither a payload
        // nor a valid password.
        if (remoteDeletedAtMillis != null) {
            dao.applyRemoteDelete(
                id = entity.id,
                deletedAtMillis = remoteDeletedAtMillis,
                syncedAtMillis = now,
            )
            return
        }

        val payload = entity.conflictRemotePayload
            ?: error("Remote snapshot payload is missing.")
        val remoteDraft = parseConflictPayload(payload, vaultPassword)
            ?: error("Remote snapshot payload is invalid.")
        // The remote secret arrives as plain Base32 and is encrypted with the local key, producing
        // a new ciphertext and IV.
        val encrypted = cryptoManager.encrypt(remoteDraft.secretBase32)
        // The update time comes from the remote snapshot while the sync time is now. The version
        // prefers the snapshot's and falls back to the local one, and proLocked is always cleared.
        dao.applyRemoteUpdate(
            id = entity.id,
            issuer = remoteDraft.issuer,
            label = remoteDraft.label,
            secretCiphertext = encrypted.ciphertext,
            secretIv = encrypted.iv,
            algorithm = remoteDraft.algorithm.name,
            digits = remoteDraft.digits,
            periodSeconds = remoteDraft.periodSeconds,
            proLocked = false,
            updatedAtMillis = updatedAtMillis,
            remoteId = remoteId,
            deletedAtMillis = null,
            syncedAtMillis = now,
            version = entity.conflictRemoteVersion ?: entity.version,
        )
    }

    // Plain JSON payload first; otherwise treat it as an encrypted backup holding a single account.
    private fun parseConflictPayload(payload: String, vaultPassword: String): OtpAccountDraft? {
        // Only failures of the JSON path are caught, so an exception from import propagates.
        // singleOrNull yields null for a backup holding zero or several accounts.
        return runCatching {
            VaultPayload.fromJson(JSONObject(payload)).toDraft()
        }.getOrElse {
            backupManager.import(payload, vaultPassword).singleOrNull()
        }
    }
}
