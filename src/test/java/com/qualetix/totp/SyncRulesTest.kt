/*
 * Covers sync and API rules: payload JSON round trips, mapping of server errors, token refresh and
 * conflict marking. SECRET, PASSWORD, newEmail and signInByCode are shared with the other tests in
 * the package. The tests call AppTest.vaultService directly through a TotpApiClient that has no
 * session, alongside the app's own repositories.
 */
package com.qualetix.totp

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.qualetix.totp.data.remote.ApiException
import com.qualetix.totp.data.remote.PRO_LOCKED_PLACEHOLDER_SECRET
import com.qualetix.totp.data.remote.TotpApiClient
import com.qualetix.totp.data.remote.VaultItemUpdateRequest
import com.qualetix.totp.data.remote.VaultPayload
import com.qualetix.totp.data.sync.VaultSyncResult
import com.qualetix.totp.domain.totp.OtpAccount
import com.qualetix.totp.domain.totp.OtpAccountDraft
import com.qualetix.totp.domain.totp.OtpAlgorithm
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

internal const val SECRET = "JBFHX9CSUMMI2IFV"
internal const val PASSWORD = "password1"

/**
 * nanoTime keeps emails distinct across tests that share the vault service.
 */
internal fun newEmail() = "u${System.nanoTime()}@example.com"

/** Signs in on the app's own session repository by an emailed code, as a second install would. */
internal fun TotpApplication.signInByCode(email: String) = runBlocking {
    remoteSessionRepository.requestEmailLoginCode(email)
    // The !! fails at once if no login code was recorded for this email.
    remoteSessionRepository.confirmEmailLoginCode(email, AppTest.vaultService.lastCode(email)!!)
}

@RunWith(AndroidJUnit4::class)
class SyncRulesTest : AppTest() {
    private val app = ApplicationProvider.getApplicationContext<TotpApplication>()
    /**
     * This client holds no session and is used for raw calls with explicit tokens.
     */
    private val api = TotpApiClient(vaultService.baseUrl)

    /**
     * runBlocking inside the lambda lets suspend calls be asserted, and the thrown ApiException is
     * returned for further checks.
     */
    private fun <T> apiError(block: suspend () -> T) = assertThrows(ApiException::class.java) { runBlocking { block() } }

    @Test
    fun vaultPayloadRoundTripsThroughJsonAndNullSecretMeansLocked() {
        val payload = VaultPayload(null, "octocat", SECRET, OtpAlgorithm.SHA256, 8, 60, sortOrder = 3)
        // A null issuer is left out of the JSON rather than written as null.
        assertFalse(payload.toJson().has("issuer"))
        // The payload passes through a string and a fresh parse, so only data that survives real
        // JSON counts.
        assertEquals(payload, VaultPayload.fromJson(JSONObject(payload.toJson().toString())))

        // The placeholder secret together with proLocked stands for an account whose secret is
        // withheld.
        val locked = OtpAccount("a", "GitHub", "octocat", PRO_LOCKED_PLACEHOLDER_SECRET, createdAtMillis = 1, updatedAtMillis = 1, proLocked = true)
        val lockedJson = VaultPayload.fromAccount(locked).toJson()
        // A locked account sends its secret as a JSON null.
        assertTrue(lockedJson.isNull("secretBase32"))
        // With a real secret in place, the secret is kept even though proLocked is still true.
        assertEquals(SECRET, VaultPayload.fromAccount(locked.copy(secretBase32 = SECRET)).secretBase32)
        lockedJson.remove("proLocked")
        // With the proLocked key removed, the null secret alone makes the payload read as locked.
        val read = VaultPayload.fromJson(lockedJson)
        assertTrue(read.proLocked)
        // A locked payload cannot be turned into a draft.
        assertThrows(IllegalArgumentException::class.java) { read.toDraft() }
    }

    @Test
    fun serverErrorsKeepTheirStatusAndKnownMessagesTurnRussian() {
        val wrong = apiError { api.login(newEmail(), PASSWORD) }
        // An unknown email keeps its 401 status and gets the mapped Russian message.
        assertEquals(401 to "Неверный email или пароль.", wrong.statusCode to wrong.message)
        // A registered but unverified account is refused by the vault.
        val unverified = apiError { api.listVaultItems(api.register(newEmail(), PASSWORD).accessToken) }
        assertEquals("Подтвердите email перед использованием хранилища.", unverified.message)
        val unknown = apiError { api.refresh("no-such-token") }
        // A message with no mapping stays as the server wrote it, with its status kept.
        assertEquals(401 to "Invalid refresh token.", unknown.statusCode to unknown.message)
    }

    @Test
    fun expiredAccessTokenIsRefreshedOnceAndARejectedRefreshSignsOut() {
        val email = newEmail()
        val sessions = app.remoteSessionRepository
        app.signInByCode(email)
        val first = sessions.session.value!!
        // This makes the current access tokens for this email invalid, so the next call must
        // refresh.
        vaultService.expireAccessTokens(email)
        assertEquals(email, runBlocking { sessions.refreshAccountProfile() }!!.email)
        // The refresh replaced the session.
        assertNotEquals(first, sessions.session.value)

        // Logging out on the server invalidates the refresh token the app holds.
        runBlocking { api.logout(sessions.session.value!!.refreshToken) }
        assertEquals(401, apiError { sessions.refreshAccountProfile() }.statusCode)
        // A rejected refresh clears both the session and the profile.
        assertNull(sessions.session.value)
        assertNull(sessions.accountProfile.value)
    }

    @Test
    fun staleVersionPushIsMarkedAsConflictAndTheOtherAccountsStillSync() {
        app.signInByCode(newEmail())
        runBlocking {
            app.repository.addAccount(OtpAccountDraft("GitHub", "octocat", SECRET))
            // This first sync pushes the account and gives it a remote id.
            app.vaultSyncRepository.syncPending()
            val account = app.repository.observeAccounts().first().single()
            // Another install changes the item first, so the local edit goes out with a stale version.
            val remote = VaultPayload("GitHub", "remote", SECRET, OtpAlgorithm.SHA1, 6, 30)
            // The remote edit goes in with version 2, moving the server item ahead of the app's
            // copy.
            api.updateVaultItem(app.remoteSessionRepository.session.value!!.accessToken, account.remoteId!!, VaultItemUpdateRequest(remote, 2))
            app.repository.updateAccountMetadata(account.id, "GitHub", "local")
            // The second account is unrelated and must still be pushed.
            app.repository.addAccount(OtpAccountDraft("GitLab", "octocat", SECRET))

            // One account pushes, one item is pulled and one conflicts, so the stale push does not
            // stop the rest of the sync.
            assertEquals(VaultSyncResult(pushedCount = 1, pulledCount = 1, conflictCount = 1), app.vaultSyncRepository.syncPending())
            val conflict = app.repository.observeConflicts().first().single()
            assertEquals("local", conflict.localAccount.label)
            // The conflict keeps the server copy to compare with the local edit.
            assertTrue(conflict.hasRemoteSnapshot)
        }
    }
}
