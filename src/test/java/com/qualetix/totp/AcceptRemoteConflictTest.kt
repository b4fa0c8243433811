/*
 * Builds one account in an in-memory database, marks it synced and then in conflict with a given
 * remote payload, and checks what acceptRemoteConflict makes of it. A remote deletion removes the
 * account and its conflict. An encrypted backup payload needs the vault password, and a wrong one
 * leaves the conflict as it was. A plain JSON payload is applied with no password.
 */
package com.qualetix.totp

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.qualetix.totp.data.crypto.SecretCryptoManager
import com.qualetix.totp.data.local.TotpDatabase
import com.qualetix.totp.data.repository.OtpRepository
import com.qualetix.totp.domain.backup.EncryptedBackupManager
import com.qualetix.totp.domain.totp.OtpAccount
import com.qualetix.totp.domain.totp.OtpAccountDraft
import com.qualetix.totp.domain.totp.SyncStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** OtpRepository.acceptRemoteConflict over a conflict row as sync leaves it. */
@RunWith(AndroidJUnit4::class)
class AcceptRemoteConflictTest : AppTest() {
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh empty database and
     * single() finds the one account added.
     */
    private val dao = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), TotpDatabase::class.java)
        .build().otpAccountDao()
    private val repository = OtpRepository(dao, SecretCryptoManager())

    private fun conflictWith(payload: String?, deletedAt: Long? = null): String = runBlocking {
        repository.addAccount(OtpAccountDraft("Local", "me", "JBSWY3DPEHPK3PXP"))
        val id = repository.observeAccounts().first().single().id
        // Marking synced with remote id r1 first gives the conflict a row in the state sync leaves
        // it in.
        dao.markSynced(id, "r1", 1L)
        // 7 is the remote version, which taking the remote copy adopts, as the second test checks.
        dao.markConflict(id, "r1", payload, 7L, deletedAt, 5_000L)
        id
    }

    private fun account(): OtpAccount? = runBlocking { repository.observeAccounts().first().singleOrNull() }

    @Test
    fun remoteDeleteWinsWithoutThePassword() {
        val id = conflictWith("""{"label":"x"}""", deletedAt = 4_000L)
        // Even though a payload is present, a deletedAt makes the deletion win with an empty
        // password.
        runBlocking { repository.acceptRemoteConflict(id, "") }
        assertEquals(null, account())
        assertTrue(runBlocking { repository.observeConflicts().first() }.isEmpty())
    }

    @Test
    fun payloadIsReadAsPlainJsonOrAsABackupOpenedWithTheVaultPassword() {
        val remote = OtpAccount("r", "Remote", "you", "GEZDGNBVGY3TQOJQ", digits = 8, createdAtMillis = 1, updatedAtMillis = 1)
        val backup = EncryptedBackupManager().export(listOf(remote), "vault-pass")
        val id = conflictWith(backup)
        // The wrong password throws and leaves the row in CONFLICT, with nothing of the remote
        // copy applied.
        assertTrue(runCatching { runBlocking { repository.acceptRemoteConflict(id, "wrong-pass") } }.isFailure)
        assertEquals(SyncStatus.CONFLICT, account()!!.syncStatus)

        runBlocking { repository.acceptRemoteConflict(id, "vault-pass") }
        val taken = account()!!
        assertEquals(listOf("Remote", "you", "GEZDGNBVGY3TQOJQ", 8), listOf(taken.issuer, taken.label, taken.secretBase32, taken.digits))
        // Taking the remote copy sets the status to SYNCED and the version to the conflict's
        // remote version, 7.
        assertEquals(SyncStatus.SYNCED to 7L, taken.syncStatus to taken.version)

        runBlocking {
            // A second conflict on the same row, now with a plain JSON payload and version 9,
            // which is applied without any password.
            dao.markConflict(id, "r1", """{"issuer":null,"label":"plain","secretBase32":"JBSWY3DPEHPK3PXP","algorithm":"SHA1","digits":6,"periodSeconds":30}""", 9L, null, 6_000L)
            repository.acceptRemoteConflict(id, "")
        }
        assertEquals(listOf(null, "plain", 9L), account()!!.let { listOf(it.issuer, it.label, it.version) })
    }
}
