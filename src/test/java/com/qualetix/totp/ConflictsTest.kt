/*
 * Drives the conflict screen from start to finish. Two installs signed in to one account drift
 * apart, and each resulting conflict is then resolved through the UI and checked against local
 * storage and the server. signInWithSecondInstall registers and verifies the email on the app's
 * own session, then logs a separate API client in with the same password so the test holds a
 * second token. The test syncs three accounts, has the second client delete one and edit two,
 * edits all three locally and syncs again. That leaves one deleted-elsewhere conflict and two
 * changed-elsewhere conflicts.
 */
package com.qualetix.totp

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.qualetix.totp.data.remote.TotpApiClient
import com.qualetix.totp.data.remote.VaultItemUpdateRequest
import com.qualetix.totp.domain.totp.OtpAccountDraft
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Registers [email] on the stand-in, confirms it with the mailed code, and returns a second install's token. */
internal suspend fun signInWithSecondInstall(app: TotpApplication, email: String): Pair<TotpApiClient, String> {
    // Registration goes through the app's repository, so the app itself ends up signed in to this
    // email.
    app.remoteSessionRepository.register(email, PASSWORD)
    // The code recorded for this email by the vault service confirms it, and the !! fails the test
    // at once if none was recorded.
    app.remoteSessionRepository.confirmEmailVerificationCode(email, AppTest.vaultService.lastCode(email)!!)
    // A second client on the same base URL plays the other install, with its own token and no
    // shared state with the app.
    val other = TotpApiClient(AppTest.vaultService.baseUrl)
    return other to other.login(email, PASSWORD).accessToken
}

@RunWith(AndroidJUnit4::class)
class ConflictsTest : AppTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun twoInstallConflictsAreListedAndResolvedEachWay() {
        val app = compose.activity.application as TotpApplication
        val (other, token) = runBlocking { signInWithSecondInstall(app, "conflicts@example.com") }
        runBlocking {
            // All three accounts share one issuer and secret, so only their labels tell them apart
            // later.
            listOf("take", "keep", "skip").forEach { app.repository.addAccount(OtpAccountDraft("Svc", it, "JBSWY3DPEHPK3PXP")) }
            // This first sync puts all three accounts on the server, which the second client can
            // then list.
            app.vaultSyncRepository.syncIfAuthenticated()
            // The second install deletes "take" and edits the others, so the server versions move on.
            other.listVaultItems(token).forEach { item ->
                val payload = item.payload!!
                // Deleting "take" on the server produces the deleted-elsewhere conflict. The other
                // two get issuer "Remote" with version 2, which the preview later shows as "Remote
                // · keep".
                if (payload.label == "take") other.deleteVaultItem(token, item.id)
                else other.updateVaultItem(token, item.id, VaultItemUpdateRequest(payload.copy(issuer = "Remote"), 2))
            }
            // Every local row, "take" included, gets issuer "Local", so each now has an unsynced
            // edit against a server item that has moved or gone.
            app.repository.observeAccounts().first().forEach { app.repository.updateAccountMetadata(it.id, "Local", it.label) }
            // This second sync meets the moved server items and records the three conflicts the
            // screen lists.
            app.vaultSyncRepository.syncIfAuthenticated()
        }
        // This is read after syncing, so the ids match the test tags on the conflict cards. Labels
        // are distinct here, so each label maps to exactly one id.
        val ids = runBlocking { app.repository.observeAccounts().first() }.associate { it.label to it.id }
        // Every card shows the same buttons, so the button text is matched only inside the card
        // tagged with that account's id. getValue throws on an unknown label.
        fun click(label: String, button: String) =
            compose.onNode(hasText(button) and hasAnyAncestor(hasTestTag(ids.getValue(label)))).performScrollTo().performClick()

        compose.waitForText("Конфликты")
        compose.onNodeWithText("Конфликты").performClick()
        compose.waitForText("Удалён на другом устройстве")
        // Both edited items, "keep" and "skip", are listed as changed elsewhere.
        assertEquals(2, compose.onAllNodesWithText("Изменён на другом устройстве").fetchSemanticsNodes().size)
        // The vault password is typed before the preview. The repository then holds it, as the
        // assertion after the preview checks.
        compose.onNodeWithText("Пароль хранилища").performTextInput("vault-secret")
        click("keep", "Просмотреть")
        compose.waitForText("Копия с сервера: Remote · keep")
        assertEquals("vault-secret", app.vaultPasswordRepository.getPassword())
        // Forgetting the password clears it from the repository, which then returns null.
        compose.onNodeWithText("Забыть пароль").performClick()
        assertNull(app.vaultPasswordRepository.getPassword())

        // Each conflict is resolved a different way: the local copy is kept for "keep", "skip" is
        // hidden, and the server side is taken for "take", whose server side is a deletion.
        click("keep", "Оставить мою")
        click("skip", "Скрыть")
        click("take", "Взять с сервера")
        compose.waitForText("Принята версия с сервера.")
        // The list is empty only once all three are handled, including the hidden one.
        compose.waitForText("Конфликтов нет.")
        // An extra sync sends the kept local version out before the server is read back.
        runBlocking { app.vaultSyncRepository.syncIfAuthenticated() }
        val local = runBlocking { app.repository.observeAccounts().first() }.map { it.label }
        // Taking the server side of a deleted item removes it locally.
        assertFalse("take" in local)
        val server = runBlocking { other.listVaultItems(token) }.associate { it.payload!!.label to it.payload!!.issuer }
        // The kept local issuer has replaced the second install's "Remote" edit on the server.
        assertEquals("Local", server["keep"])
    }
}
