/*
 * Drives MainActivity's sync screen through the Compose test rule against the vault service that
 * AppTest sets up. The tests cover password and emailed-code sign-in, email verification, password
 * reset and change, cloud account deletion, syncing to a second install, periodic background sync
 * and access-token refresh. Helpers find nodes by their on-screen Russian text, scroll them into
 * view and wait for the text each test expects. Setup that is not under test, such as creating a
 * remote account, goes straight to TotpApiClient, the vault service's hooks or the application
 * before the screen is touched.
 */
package com.qualetix.totp

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.qualetix.totp.data.remote.TotpApiClient
import com.qualetix.totp.data.remote.VaultItemCreateRequest
import com.qualetix.totp.data.remote.VaultPayload
import com.qualetix.totp.data.sync.VaultSyncWorker
import com.qualetix.totp.domain.totp.OtpAccount
import com.qualetix.totp.domain.totp.OtpAccountDraft
import com.qualetix.totp.domain.totp.OtpAlgorithm
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SyncScreenTest : AppTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * This is a getter, not a stored value, because compose.activity exists only once the rule has
     * launched MainActivity, which happens after the test class is constructed.
     */
    private val app get() = compose.activity.application as TotpApplication
    private val email = newEmail()

    private fun show(text: String) = compose.waitForText(text, 10_000)
    private fun snackbar(text: String) {
        show(text)
        compose.mainClock.advanceTimeBy(5_000) // its time runs out, so it covers no button
    }
    private fun openSync() = compose.onNodeWithText("Синхронизация").performClick()
    /**
     * It scrolls first because the sync screen's fields and buttons can lie below the visible
     * area. onNodeWithText fails unless exactly one node carries the text.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * The field is cleared before typing so that it holds exactly value, since several tests
     * retype Email and Пароль over earlier input.
     */
    private fun type(field: String, value: String) =
        compose.onNodeWithText(field).performScrollTo().run { performTextClearance(); performTextInput(value) }
    private fun accounts(): List<OtpAccount> = runBlocking { app.repository.observeAccounts().first() }
    private fun add(vararg labels: String) = runBlocking {
        labels.forEach { app.repository.addAccount(OtpAccountDraft("GitHub", it, SECRET)) }
    }
    private fun signedIn(email: String) {
        show("Выйти")
        show(email)
    }

    @Test
    fun registersAndLogsInWithPasswordShowingTheProfileAndSyncing() {
        val other = newEmail()
        runBlocking { // another install's account: verified, one vault item, Pro until 2099
            val api = TotpApiClient(vaultService.baseUrl)
            val tokens = api.register(email, PASSWORD)
            // The code is the one the vault service last recorded for this email, here the one
            // sent on registration, and !! fails the test if none was sent.
            api.confirmEmailVerificationCode(email, vaultService.lastCode(email)!!)
            // This item exists only on the service, so seeing GitLab at the end of the test proves
            // the app pulled it.
            api.createVaultItem(tokens.accessToken, VaultItemCreateRequest("c1", VaultPayload("GitLab", "octo", SECRET, OtpAlgorithm.SHA1, 6, 30), 1))
        }
        vaultService.setPro(email, "2099-01-01T00:00:00Z")
        openSync()
        // Three invalid attempts come in turn: a blank email, an address without @ and a
        // five-character password. Each is expected to show its own message before a valid
        // registration goes through.
        type("Email", " ")
        type("Пароль", PASSWORD)
        click("Зарегистрироваться")
        show("Укажите email.")
        type("Email", "user.example.com")
        click("Зарегистрироваться")
        show("Проверьте email.")
        type("Email", other)
        type("Пароль", "short")
        click("Войти")
        show("Пароль должен содержать минимум 8 символов.")
        type("Пароль", PASSWORD)
        click("Зарегистрироваться")
        signedIn(other)
        show("Бесплатный тариф")

        click("Выйти")
        show("Войти")
        // Only the email is retyped, because the sign-in relies on the password field still
        // holding PASSWORD after signing out.
        type("Email", email)
        click("Войти")
        signedIn(email)
        show("Pro до 2099-01-01T00:00:00Z")
        click("Назад")
        show("GitLab")
    }

    @Test
    fun logsInByEmailedCode() {
        openSync()
        type("Email", email)
        click("Получить код входа")
        show("Код отправлен на почту.")
        type("Код из письма", "12345")
        click("Войти по коду")
        show("Введите 6 цифр из письма.")
        val code = vaultService.lastCode(email)!!
        // This is a well-formed but wrong code: one more than the real one, wrapped within six
        // digits and zero-padded. For example, 004217 becomes 004218 and 999999 becomes 000000.
        type("Код из письма", "%06d".format((code.toInt() + 1) % 1_000_000))
        click("Войти по коду")
        show("Ссылка подтверждения недействительна или устарела.")
        type("Код из письма", code)
        click("Войти по коду")
        signedIn(email)
    }

    @Test
    fun verifiesTheEmailByCodeAndThenTheVaultSyncs() {
        openSync()
        type("Email", email)
        type("Пароль", PASSWORD)
        click("Зарегистрироваться")
        signedIn(email)
        click("Синхронизировать")
        show("Подтвердите email перед использованием хранилища.")
        click("Отправить код подтверждения")
        show("Код отправлен на почту.")
        type("Код из письма", vaultService.lastCode(email)!!)
        click("Подтвердить email")
        show("Email подтверждён.")
        click("Синхронизировать")
        show("Отправлено: 0, получено: 0, конфликтов: 0.")
    }

    @Test
    fun requestsAPasswordReset() {
        runBlocking { TotpApiClient(vaultService.baseUrl).register(email, PASSWORD) }
        // Registration already sent a verification code, so a different last code after the
        // request shows that the reset mail was sent.
        val verificationCode = vaultService.lastCode(email)
        openSync()
        click("Забыли пароль?")
        show("Введите email.")
        type("Email", email)
        click("Забыли пароль?")
        show("Письмо для восстановления пароля отправлено.")
        assertNotEquals(verificationCode, vaultService.lastCode(email))
    }

    @Test
    fun syncNowCarriesAccountsDeletionsAndOrderToASecondInstallBeyondTheFreeLimitLocked() {
        app.signInByCode(email)
        add("a0", "a1", "a2", "a3", "a4", "a5", "a6")
        openSync()
        click("Синхронизировать")
        show("Отправлено: 7, получено: 5, конфликтов: 0.")
        // These are all ids except a0's, in reverse of the list's order, and the second install
        // must reproduce them as a6 down to a1.
        val order = accounts().filter { it.label != "a0" }.reversed().map { it.id }
        runBlocking { // the view model's deleteAccount and reorderAccounts, run to their end
            app.repository.deleteAccount(accounts().single { it.label == "a0" }.id)
            app.repository.reorderAccounts(order)
            app.vaultSyncRepository.pushOrder(order)
        }

        // Second install: the app's data wiped, then signed in to the same account.
        runBlocking { app.repository.deleteAllAccounts() }
        app.remoteSessionRepository.clear()
        show("Войти")
        app.signInByCode(email)
        click("Синхронизировать")
        // Nothing is left locally to send, and six accounts come back: a1 to a6, without the
        // deleted a0.
        show("Отправлено: 0, получено: 6, конфликтов: 0.")
        assertEquals(listOf("a6", "a5", "a4", "a3", "a2", "a1"), accounts().map { it.label })
        // a0 was deleted, so a1..a5 are the five oldest and a6 is past the free limit.
        assertEquals(listOf("a6"), accounts().filter { it.proLocked }.map { it.label })
        click("Назад")
        show("a6")
        compose.onAllNodesWithText("Доступно в Pro").assertCountEquals(1)
    }

    @Test
    fun changesThePasswordLogsOutAndDeletesTheAccount() {
        app.signInByCode(email) // no password yet: the current one is left out
        add("octocat")
        openSync()
        type("Новый пароль", PASSWORD)
        click("Сменить пароль")
        snackbar("Пароль изменён. Войдите снова.")
        show("Войти")
        assertEquals(listOf("octocat"), accounts().map { it.label }) // signed out, codes kept

        type("Email", email)
        type("Пароль", PASSWORD)
        click("Войти")
        signedIn(email)
        // Unlike the sign-out caused by the password change, this one is expected to leave no
        // accounts on the device. The check polls for up to 10 seconds instead of reading once.
        click("Выйти")
        snackbar("Вы вышли из аккаунта.")
        compose.waitUntil(10_000) { accounts().isEmpty() }

        click("Войти")
        signedIn(email)
        click("Удалить аккаунт")
        show("Введите текущий пароль.")
        type("Текущий пароль", PASSWORD)
        click("Удалить аккаунт")
        show("Облачный аккаунт удалён.")
        click("Войти")
        show("Неверный email или пароль.")
    }

    @Test
    fun periodicWorkQueuedByTheAppSyncsPendingAccounts() {
        // The app enqueued this unique periodic work when it started. single() fails unless
        // exactly one entry exists, and an unfinished state shows the work is still scheduled.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("vault-periodic-sync").get().single()
        assertFalse(work.state.isFinished)
        app.signInByCode(email)
        add("octocat")
        // The same call TotpApplication.onCreate makes, on WorkManager's test instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        VaultSyncWorker.enqueue(app)
        val id = WorkManager.getInstance(app).getWorkInfosForUniqueWork("vault-periodic-sync").get().single().id
        // The test driver makes the work run now instead of waiting for its constraints and repeat
        // interval. getTestDriver returns null unless the test WorkManager was initialised.
        WorkManagerTestInitHelper.getTestDriver(app)!!.run {
            setAllConstraintsMet(id)
            setPeriodDelayMet(id)
        }
        compose.waitUntil(10_000) { accounts().single().remoteId != null }
    }

    @Test
    fun expiredAccessTokenIsRefreshedOnceDuringSync() {
        app.signInByCode(email)
        val before = app.remoteSessionRepository.session.value
        add("octocat")
        // The vault service now rejects the access tokens it issued for this email, so the sync's
        // first call fails and the app must refresh its tokens.
        vaultService.expireAccessTokens(email)
        openSync()
        click("Синхронизировать")
        show("Отправлено: 1, получено: 1, конфликтов: 0.")
        assertNotNull(app.remoteSessionRepository.session.value)
        // A different, non-null session shows that the refresh stored new tokens.
        assertNotEquals(before, app.remoteSessionRepository.session.value)
    }
}
