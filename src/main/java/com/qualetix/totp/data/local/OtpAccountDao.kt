/*
 * Room queries over otp_accounts that track each account's local edits, sync state and sync
 * conflicts. Local changes (edits, reorders, soft deletes) set isSynced = 0 and clear
 * syncedAtMillis, so getPendingSyncAccounts returns them. markSynced, applyRemoteDelete and
 * applyRemoteUpdate set isSynced = 1 and clear the conflict columns. A row counts as conflicted
 * while conflictLocalUpdatedAtMillis is non-null; markConflict sets it. Deletes are soft, through
 * deletedAtMillis, so observeAll hides deleted rows while the sync queries still return them.
 */
package com.qualetix.totp.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import kotlinx.coroutines.flow.Flow

@Dao
interface OtpAccountDao {

    /**
     * Soft-deleted rows are excluded; the highest sortOrder comes first, and ties put the newest
     * account first.
     */
    @Query(
        """
        SELECT * FROM otp_accounts
        WHERE deletedAtMillis IS NULL
        ORDER BY sortOrder DESC, createdAtMillis DESC
        """,
    )
    fun observeAll(): Flow<List<OtpAccountEntity>>

    /**
     * Uses the same predicate as countConflicts, so the list size and the count agree.
     */
    @Query("SELECT * FROM otp_accounts WHERE conflictLocalUpdatedAtMillis IS NOT NULL")
    fun observeConflicts(): Flow<List<OtpAccountEntity>>

    /**
     * Returns soft-deleted rows too; returns null when no row has this id.
     */
    @Query("SELECT * FROM otp_accounts WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): OtpAccountEntity?

    @Query(
        """
        SELECT COUNT(*) FROM otp_accounts
        WHERE conflictLocalUpdatedAtMillis IS NOT NULL
        """,
    )
    suspend fun countConflicts(): Int

    /**
     * A second insert with an existing primary key throws instead of overwriting.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(account: OtpAccountEntity)

    /**
     * Rows whose primary key already exists are replaced by the given ones.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(accounts: List<OtpAccountEntity>)

    /**
     * Editing also discards any pending conflict data, so the edited row is uploaded as an
     * ordinary change.
     */
    @Query(
        """
        UPDATE otp_accounts
        SET issuer = :issuer,
            label = :label,
            updatedAtMillis = :updatedAtMillis,
            isSynced = 0,
            syncedAtMillis = NULL,
            conflictRemoteId = NULL,
            conflictRemotePayload = NULL,
            conflictRemoteVersion = NULL,
            conflictRemoteDeletedAtMillis = NULL,
            conflictRemoteUpdatedAtMillis = NULL,
            conflictLocalUpdatedAtMillis = NULL
        WHERE id = :id
        """,
    )
    suspend fun updateMetadata(
        id: String,
        issuer: String?,
        label: String,
        updatedAtMillis: Long,
    )

    /**
     * Unlike updateSortOrder, this leaves updatedAtMillis unchanged while still queuing the row
     * for upload.
     */
    @Query(
        """
        UPDATE otp_accounts
        SET sortOrder = :sortOrder,
            isSynced = 0,
            syncedAtMillis = NULL
        WHERE id = :id
        """,
    )
    suspend fun updateSortOrderLocally(id: String, sortOrder: Long)

    @Query(
        """
        UPDATE otp_accounts
        SET sortOrder = :sortOrder,
            updatedAtMillis = :updatedAtMillis,
            isSynced = 0,
            syncedAtMillis = NULL
        WHERE id = :id
        """,
    )
    suspend fun updateSortOrder(id: String, sortOrder: Long, updatedAtMillis: Long)

    /**
     * updatedAtMillis is set to the delete time, so the delete is the row's latest change; the row
     * stays in the table until deleteAll.
     */
    @Query(
        """
        UPDATE otp_accounts
        SET deletedAtMillis = :deletedAtMillis,
            updatedAtMillis = :deletedAtMillis,
            isSynced = 0,
            syncedAtMillis = NULL
        WHERE id = :id
        """,
    )
    suspend fun markDeleted(id: String, deletedAtMillis: Long)

    /**
     * Hard delete of every row, including soft-deleted ones that have not yet synced.
     */
    @Query("DELETE FROM otp_accounts")
    suspend fun deleteAll()

    /**
     * Deleted rows are included, so soft deletes are sent too.
     */
    @Query("SELECT * FROM otp_accounts WHERE isSynced = 0 OR syncedAtMillis IS NULL")
    suspend fun getPendingSyncAccounts(): List<OtpAccountEntity>

    /**
     * A row with isSynced = 0 but a non-null syncedAtMillis matches both this query and
     * getPendingSyncAccounts.
     */
    @Query("SELECT * FROM otp_accounts WHERE isSynced = 1 OR syncedAtMillis IS NOT NULL")
    suspend fun getVisibleAccountsForSync(): List<OtpAccountEntity>

    /**
     * Writes remoteId to both backendId and remoteId; passing null clears both columns.
     */
    @Query(
        """
        UPDATE otp_accounts
        SET isSynced = 1,
            syncedAtMillis = :syncedAtMillis,
            backendId = :remoteId,
            remoteId = :remoteId,
            conflictRemoteId = NULL,
            conflictRemotePayload = NULL,
            conflictRemoteVersion = NULL,
            conflictRemoteDeletedAtMillis = NULL,
            conflictRemoteUpdatedAtMillis = NULL,
            conflictLocalUpdatedAtMillis = NULL
        WHERE id = :id
        """,
    )
    suspend fun markSynced(id: String, remoteId: String?, syncedAtMillis: Long)

    /**
     * Matches on remoteId, not the local id, and leaves the sync flags alone, so a sort order
     * received from the server is not queued for upload again.
     */
    @Query(
        """
        UPDATE otp_accounts
        SET sortOrder = :sortOrder
        WHERE remoteId = :remoteId
        """,
    )
    suspend fun applyRemoteSortOrder(
        remoteId: String,
        sortOrder: Long,
    )

    @Query("SELECT * FROM otp_accounts WHERE remoteId = :remoteId LIMIT 1")
    suspend fun getByRemoteId(remoteId: String): OtpAccountEntity?

    @Query(
        """
        UPDATE otp_accounts
        SET deletedAtMillis = :deletedAtMillis,
            updatedAtMillis = :deletedAtMillis,
            isSynced = 1,
            syncedAtMillis = :syncedAtMillis,
            conflictRemoteId = NULL,
            conflictRemotePayload = NULL,
            conflictRemoteVersion = NULL,
            conflictRemoteDeletedAtMillis = NULL,
            conflictRemoteUpdatedAtMillis = NULL,
            conflictLocalUpdatedAtMillis = NULL
        WHERE remoteId = :id
        """,
    )
    /**
     * The id argument is compared with the remoteId column, not the local id.
     */
    suspend fun applyRemoteDelete(id: String, deletedAtMillis: Long, syncedAtMillis: Long)

    /**
     * Overwrites every synced field with the server's copy, including deletedAtMillis, so a null
     * value restores a soft-deleted row.
     */
    @Query(
        """
        UPDATE otp_accounts
        SET issuer = :issuer,
            label = :label,
            secretCiphertext = :secretCiphertext,
            secretIv = :secretIv,
            algorithm = :algorithm,
            digits = :digits,
            periodSeconds = :periodSeconds,
            proLocked = :proLocked,
            updatedAtMillis = :updatedAtMillis,
            remoteId = :remoteId,
            deletedAtMillis = :deletedAtMillis,
            version = :version,
            isSynced = 1,
            syncedAtMillis = :syncedAtMillis,
            conflictRemoteId = NULL,
            conflictRemotePayload = NULL,
            conflictRemoteVersion = NULL,
            conflictRemoteDeletedAtMillis = NULL,
            conflictRemoteUpdatedAtMillis = NULL,
            conflictLocalUpdatedAtMillis = NULL
        WHERE id = :id
        """,
    )
    suspend fun applyRemoteUpdate(
        id: String,
        issuer: String?,
        label: String,
        secretCiphertext: ByteArray,
        secretIv: ByteArray,
        algorithm: String,
        digits: Int,
        periodSeconds: Int,
        proLocked: Boolean,
        updatedAtMillis: Long,
        remoteId: String,
        deletedAtMillis: Long?,
        syncedAtMillis: Long,
        version: Long,
    )

    /**
     * COALESCE keeps earlier remote values when an argument is null, but
     * conflictRemoteDeletedAtMillis is always overwritten. conflictLocalUpdatedAtMillis keeps its
     * first value: with updatedAtMillis = 1000 at the first conflict and 2000 at a second one, it
     * stays 1000.
     */
    @Query(
        """
        UPDATE otp_accounts
        SET conflictRemoteId = COALESCE(:remoteId, conflictRemoteId),
            conflictRemotePayload = COALESCE(:remotePayload, conflictRemotePayload),
            conflictRemoteVersion = COALESCE(:remoteVersion, conflictRemoteVersion),
            conflictRemoteDeletedAtMillis = :remoteDeletedAtMillis,
            conflictRemoteUpdatedAtMillis = COALESCE(:remoteUpdatedAtMillis, conflictRemoteUpdatedAtMillis),
            conflictLocalUpdatedAtMillis = COALESCE(conflictLocalUpdatedAtMillis, updatedAtMillis),
            isSynced = 1,
            syncedAtMillis = COALESCE(:remoteVersion, syncedAtMillis)
        WHERE id = :id
        """,
    )
    suspend fun markConflict(
        id: String,
        remoteId: String? = null,
        remotePayload: String? = null,
        remoteVersion: Long? = null,
        remoteDeletedAtMillis: Long? = null,
        remoteUpdatedAtMillis: Long? = null,
    )

    /**
     * Keeps the conflict columns, so the row stays listed as a conflict until markSynced clears
     * them; this has no effect on rows without conflictRemoteId.
     */
    @Query(
        """
        UPDATE otp_accounts
        SET conflictLocalUpdatedAtMillis = COALESCE(conflictLocalUpdatedAtMillis, updatedAtMillis),
            deletedAtMillis = NULL,
            updatedAtMillis = :updatedAtMillis,
            isSynced = 0,
            syncedAtMillis = conflictRemoteVersion
        WHERE id = :id AND conflictRemoteId IS NOT NULL
        """,
    )
    suspend fun keepLocalConflict(id: String, updatedAtMillis: Long)

    /**
     * Drops the stored remote copy and keeps the local fields as they are; this has no effect on
     * rows without conflictRemoteId.
     */
    @Query(
        """
        UPDATE otp_accounts
        SET conflictRemoteId = NULL,
            conflictRemotePayload = NULL,
            conflictRemoteVersion = NULL,
            conflictRemoteDeletedAtMillis = NULL,
            conflictRemoteUpdatedAtMillis = NULL,
            conflictLocalUpdatedAtMillis = NULL,
            isSynced = 1,
            syncedAtMillis = :syncedAtMillis
        WHERE id = :id AND conflictRemoteId IS NOT NULL
        """,
    )
    suspend fun dismissConflict(id: String, syncedAtMillis: Long)
}
