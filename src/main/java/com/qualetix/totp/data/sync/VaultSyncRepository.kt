/*
 * Syncs the local account table with the remote vault in both directions. syncPending pushes each
 * pending local create, update or delete, then pulls every remote item and either applies it
 * locally or records it as a conflict, then applies the server's item order. pushOrder runs that
 * full sync before it sends a local ordering. Most remote calls are retried once after
 * sessionRepository.refresh() when they fail with 401, and syncAccount hands the refreshed session
 * on to the next pending account. A 409 becomes a conflict mark or a fresh pull of the order
 * rather than an error.
 */
package com.qualetix.totp.data.sync

import com.qualetix.totp.data.crypto.SecretCryptoManager
import com.qualetix.totp.data.local.OtpAccountDao
import com.qualetix.totp.data.local.OtpAccountEntity
import com.qualetix.totp.data.remote.ApiException
import com.qualetix.totp.data.remote.RemoteSession
import com.qualetix.totp.data.remote.RemoteSessionRepository
import com.qualetix.totp.data.remote.TotpApiClient
import com.qualetix.totp.data.remote.VaultItemCreateRequest
import com.qualetix.totp.data.remote.VaultItemUpdateRequest
import com.qualetix.totp.data.remote.VaultPayload
import com.qualetix.totp.data.remote.VaultRemoteItem
import com.qualetix.totp.domain.totp.SyncStatus
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext


/**
 * Accounts beyond this many (oldest first) sync only with Pro.
 */
internal const val FREE_SYNC_LIMIT = 5

class VaultSyncRepository(
    private val dao: OtpAccountDao,
    private val cryptoManager: SecretCryptoManager,
    private val apiClient: TotpApiClient,
    private val sessionRepository: RemoteSessionRepository
) {
    /**
     * Throws IllegalStateException when there is no session. pushedCount counts only accounts
     * whose push succeeded.
     */
    suspend fun syncPending(): VaultSyncResult = withContext(Dispatchers.IO) {
        var currentSession = sessionRepository.session.value
            ?: error("Remote session is missing.")
        var pushedCount = 0

        dao.getPendingSyncAccounts().forEach { entity ->
            runCatching {
                currentSession = syncAccount(entity, currentSession)
            }.onSuccess {
                pushedCount += 1
            }.onFailure { error ->
                if (error.isRemoteConflict()) {
                    // A 409 flags this row and the loop moves on to the next account; any other
                    // error is rethrown, which ends the sync before the pull and order steps.
                    dao.markConflict(entity.id)
                } else {
                    throw error
                }
            }
        }

        val pullResult = pullRemoteItems(currentSession)
        // The order is applied after the item pull, so rows the pull has just inserted can be
        // matched by their remote id.
        pullRemoteOrder(currentSession)
        // Counts every conflict row in the table, not only those raised in this run.
        val conflictsCount = dao.countConflicts()

        VaultSyncResult(
            pushedCount = pushedCount,
            pulledCount = pullResult.pulledCount,
            conflictCount = conflictsCount
        )
    }

    /**
     * Returns without doing anything when there is no session. The ids sent are the remote ids of
     * the given order followed by every other visible remote id. Example: visible A(r1), B(r2),
     * C(no remote id) with order [C, B] gives [r2] plus [r1], so [r2, r1].
     */
    suspend fun pushOrder(orderedLocalIds: List<String>): Unit = withContext(Dispatchers.IO) {
        var session = sessionRepository.session.value ?: return@withContext

        syncPending()

        val visible = dao.getVisibleAccountsForSync()
        // Keyed by local id; ids in orderedLocalIds that are not visible or have no remoteId are
        // dropped.
        val localByRemote = visible.associateBy { it.id }
        val orderedRemoteIds = orderedLocalIds.mapNotNull { localId ->
            localByRemote[localId]?.remoteId
        }
        val missingRemote = visible.mapNotNull { it.remoteId }
            .filterNot { orderedRemoteIds.contains(it) }
            .distinct()
        val itemIds = orderedRemoteIds + missingRemote

        // The version read here is sent with the update; a 409 reply means the server order has
        // changed, and the server order is then pulled and applied instead of the local one.
        val currentOrder = runCatching {
            apiClient.getVaultOrder(session.accessToken)
        }.recoverCatching { error ->
            if (error is ApiException && error.statusCode == 401) {
                session = sessionRepository.refresh() ?: throw error
                apiClient.getVaultOrder(session.accessToken)
            } else {
                throw error
            }
        }.getOrThrow()

        runCatching {
            apiClient.updateVaultOrder(
                accessToken = session.accessToken,
                itemIds = itemIds,
                version = currentOrder.version
            )
        }.onSuccess { updated ->
            applyRemoteOrder(updated.itemIds)
        }.onFailure { error ->
            if (error is ApiException && error.statusCode == 409) {
                pullRemoteOrder(session)
            } else {
                throw error
            }
        }
    }

    /**
     * Returns null without a session, so background callers never reach the missing-session error
     * in syncPending.
     */
    suspend fun syncIfAuthenticated(): VaultSyncResult? {
        if (sessionRepository.session.value == null) return null
        return syncPending()
    }

    /**
     * Tries the given session first; on a 401 it refreshes once, retries, and returns the
     * refreshed session. If refresh yields null, the original 401 is rethrown. An unknown stored
     * status makes valueOf throw, and that failure ends syncPending.
     */
    private suspend fun syncAccount(
        entity: OtpAccountEntity,
        session: RemoteSession
    ): RemoteSession {
        val status = SyncStatus.valueOf(entity.syncStatus)

        return runCatching {
            syncAccountWithSession(entity, session, status)
            session
        }.getOrElse { error ->
            if (error is ApiException && error.statusCode == 401) {
                val refreshed = sessionRepository.refresh() ?: throw error
                syncAccountWithSession(entity, refreshed, status)
                refreshed
            } else {
                throw error
            }
        }
    }

    /**
     * Three paths: a delete with a remote id calls the server and then marks the row synced; a
     * delete that was never uploaded is only marked synced with no remote id; any other status
     * creates the item, or updates it when a remote id exists and the status is not
     * PENDING_CREATE.
     */
    private suspend fun syncAccountWithSession(
        entity: OtpAccountEntity,
        session: RemoteSession,
        status: SyncStatus
    ) {
        if (status == SyncStatus.PENDING_DELETE && entity.remoteId != null) {
            val deleted = apiClient.deleteVaultItem(
                accessToken = session.accessToken,
                id = entity.remoteId
            )
            dao.markSynced(
                id = entity.id,
                remoteId = deleted.id,
                syncedAtMillis = System.currentTimeMillis()
            )
            return
        }

        if (status == SyncStatus.PENDING_DELETE) {
            dao.markSynced(
                id = entity.id,
                remoteId = null,
                syncedAtMillis = System.currentTimeMillis()
            )
            return
        }

        val payload = VaultPayload.fromAccount(
            entity.toDomain(cryptoManager)
        )
        // The request takes an Int, so a larger local version is clamped, e.g. 3000000000 becomes
        // 2147483647.
        val version = entity.version.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

        val remoteItem = if (entity.remoteId == null || status == SyncStatus.PENDING_CREATE) {
            apiClient.createVaultItem(
                accessToken = session.accessToken,
                request = VaultItemCreateRequest(
                    clientId = entity.id,
                    payload = payload,
                    version = version
                )
            )
        } else {
            apiClient.updateVaultItem(
                accessToken = session.accessToken,
                id = entity.remoteId,
                request = VaultItemUpdateRequest(
                    payload = payload,
                    version = version
                )
            )
        }

        dao.markSynced(
            id = entity.id,
            remoteId = remoteItem.id,
            syncedAtMillis = System.currentTimeMillis()
        )
    }

    /**
     * Lists the items and reads the subscription together; on a 401 both are fetched again with
     * the refreshed session.
     */
    private suspend fun pullRemoteItems(initialSession: RemoteSession): PullResult {
        var session = initialSession

        val (remoteItems, subscription) = runCatching {
            apiClient.listVaultItems(session.accessToken) to apiClient.getBillingSubscription(session.accessToken)
        }.recoverCatching { error ->
            if (error is ApiException && error.statusCode == 401) {
                session = sessionRepository.refresh() ?: throw error
                apiClient.listVaultItems(session.accessToken) to apiClient.getBillingSubscription(session.accessToken)
            } else {
                throw error
            }
        }.getOrThrow()

        // Without Pro, every active item after the five oldest ones is locked.
        val lockedRemoteIds = if (subscription.isPro) {
            emptySet()
        } else {
            // Deleted items and items without a payload do not count toward the limit. Example:
            // seven active items created at t1..t7 sort oldest first, drop(5) keeps those created
            // at t6 and t7, and both are locked.
            remoteItems
                .filter { it.deletedAt == null && it.payload != null }
                .sortedBy { it.createdAt.toMillis() }
                .drop(FREE_SYNC_LIMIT)
                .map { it.id }
                .toSet()
        }

        var pulledCount = 0

        // Applied in a fixed order: the payload sortOrder, or the createdAt millis when it has
        // none, then createdAt, then id.
        remoteItems
            .sortedWith(
                compareBy<VaultRemoteItem> { it.payload?.sortOrder ?: it.createdAt.toMillis() }
                    .thenBy { it.createdAt.toMillis() }
                    .thenBy { it.id }
            )
            .forEach { remoteItem ->
                val locked = remoteItem.id in lockedRemoteIds
                // Only APPLIED raises pulledCount.
                when (applyRemoteItem(remoteItem, locked)) {
                    ApplyRemoteResult.APPLIED -> pulledCount += 1
                    ApplyRemoteResult.CONFLICT -> Unit
                    ApplyRemoteResult.IGNORED -> Unit
                }
            }

        return PullResult(pulledCount = pulledCount)
    }

    /**
     * Uses the same single refresh-and-retry on 401 as the item pull.
     */
    private suspend fun pullRemoteOrder(initialSession: RemoteSession) {
        var session = initialSession

        val order = runCatching {
            apiClient.getVaultOrder(session.accessToken)
        }.recoverCatching { error ->
            if (error is ApiException && error.statusCode == 401) {
                session = sessionRepository.refresh() ?: throw error
                apiClient.getVaultOrder(session.accessToken)
            } else {
                throw error
            }
        }.getOrThrow()

        applyRemoteOrder(order.itemIds)
    }

    /**
     * Each remote id gets its list index as sortOrder, e.g. [r2, r1] gives r2 the value 0 and r1
     * the value 1.
     */
    private suspend fun applyRemoteOrder(itemIds: List<String>) {
        itemIds.forEachIndexed { index, remoteId ->
            dao.applyRemoteSortOrder(
                remoteId = remoteId,
                sortOrder = index.toLong()
            )
        }
    }

    /**
     * A local row that is not SYNCED is never overwritten: the remote payload JSON, version and
     * timestamps are stored with the conflict mark instead. A remote delete is applied to a
     * matching row and ignored when none exists; an item without a payload is ignored.
     */
    private suspend fun applyRemoteItem(
        remoteItem: VaultRemoteItem,
        proLockedByLimit: Boolean
    ): ApplyRemoteResult {
        val existing = findLocalForRemote(remoteItem)

        if (existing != null && SyncStatus.valueOf(existing.syncStatus) != SyncStatus.SYNCED) {
            dao.markConflict(
                id = existing.id,
                remoteId = remoteItem.id,
                remotePayload = remoteItem.payload?.toJson()?.toString(),
                remoteVersion = remoteItem.version.toLong(),
                remoteDeletedAtMillis = remoteItem.deletedAt?.toMillis(),
                remoteUpdatedAtMillis = remoteItem.updatedAt.toMillis()
            )
            return ApplyRemoteResult.CONFLICT
        }

        val now = System.currentTimeMillis()

        if (remoteItem.deletedAt != null) {
            val deletedAt = remoteItem.deletedAt.toMillis()
            if (existing != null) {
                dao.applyRemoteDelete(
                    id = existing.id,
                    deletedAtMillis = deletedAt,
                    syncedAtMillis = now
                )
                return ApplyRemoteResult.APPLIED
            }
            return ApplyRemoteResult.IGNORED
        }

        val payload = remoteItem.payload ?: return ApplyRemoteResult.IGNORED

        // Locked when the item is over the free limit, is already locked, or has no secret; the
        // else branch is reached only when payload.proLocked is false.
        val importedProLocked = when {
            proLockedByLimit -> true
            payload.proLocked -> true
            payload.secretBase32 == null -> true
            else -> payload.proLocked
        }

        val safePayload = payload.copy(proLocked = importedProLocked)

        // An unlocked local account is not replaced by a locked remote copy; the row only gets the
        // remote id and a synced mark and keeps its local data.
        if (existing != null && importedProLocked && !existing.proLocked) {
            dao.markSynced(
                id = existing.id,
                remoteId = remoteItem.id,
                syncedAtMillis = now
            )
            return ApplyRemoteResult.IGNORED
        }

        // The local id is the existing row's id, then the client id stored on the server, then a
        // new UUID; an existing row keeps its own createdAt.
        val localId = existing?.id ?: remoteItem.clientId ?: UUID.randomUUID().toString()
        val createdAt = if (existing != null) existing.createdAtMillis else remoteItem.createdAt.toMillis()
        val updatedAt = remoteItem.updatedAt.toMillis()

        if (existing == null) {
            dao.insert(
                OtpAccountEntity.fromRemotePayload(
                    id = localId,
                    remoteId = remoteItem.id,
                    payload = safePayload,
                    cryptoManager = cryptoManager,
                    createdAtMillis = createdAt,
                    updatedAtMillis = updatedAt,
                    version = remoteItem.version.toLong(),
                    deletedAtMillis = null,
                    syncedAtMillis = now
                )
            )
            return ApplyRemoteResult.APPLIED
        }

        // When the remote payload has no secret, which happens here only when both copies are
        // locked, the local secret is decrypted and encrypted again before it is stored.
        val existingSecret = safePayload.secretBase32
            ?: existing.toDomain(cryptoManager).secretBase32

        val encryptedSecret = cryptoManager.encrypt(existingSecret)

        dao.applyRemoteUpdate(
            id = existing.id,
            issuer = safePayload.issuer,
            label = safePayload.label,
            secretCiphertext = encryptedSecret.ciphertext,
            secretIv = encryptedSecret.iv,
            algorithm = safePayload.algorithm.name,
            digits = safePayload.digits,
            periodSeconds = safePayload.periodSeconds,
            proLocked = safePayload.proLocked,
            updatedAtMillis = updatedAt,
            remoteId = remoteItem.id,
            deletedAtMillis = null,
            syncedAtMillis = now,
            version = remoteItem.version.toLong()
        )

        return ApplyRemoteResult.APPLIED
    }

    /**
     * Looks up by remote id first, then by the client id, so an item created from this device
     * still matches a row that lacks its remote id.
     */
    private suspend fun findLocalForRemote(remoteItem: VaultRemoteItem): OtpAccountEntity? {
        dao.getByRemoteId(remoteItem.id)?.let { return it }

        remoteItem.clientId?.let { clientId ->
            dao.getById(clientId)?.let { return it }
        }

        return null
    }

    /**
     * Instant.parse accepts ISO-8601 instants such as 2020-01-01T00:00:00Z and throws
     * DateTimeParseException for any other text.
     */
    private fun String.toMillis(): Long = Instant.parse(this).toEpochMilli()

    private fun Throwable?.isRemoteConflict(): Boolean {
        return this is ApiException && statusCode == 409
    }

    private data class PullResult(
        val pulledCount: Int
    )

    private enum class ApplyRemoteResult {
        APPLIED,
        CONFLICT,
        IGNORED
    }
}
