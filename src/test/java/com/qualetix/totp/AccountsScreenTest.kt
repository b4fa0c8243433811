/*
 * Drives the real MainActivity at 360 by 800 dp against the application's repository. Accounts are
 * added straight through the repository; the tests then wait for the list to show them and act
 * only through the UI. They cover codes and countdowns, the brand mark, copying with a delayed
 * clipboard clear, search, drag reordering, delete, edit and manual add. The qualifiers fix the
 * width that the one-line layout check measures, and native graphics mode renders with real
 * graphics.
 */
package com.qualetix.totp

import android.content.ClipboardManager
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.qualetix.totp.domain.totp.OtpAccountDraft
import com.qualetix.totp.domain.totp.OtpAlgorithm
import com.qualetix.totp.domain.totp.TotpGenerator
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
class AccountsScreenTest : AppTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Read through the activity each time, because the rule creates a new activity for every test.
     */
    private val app get() = compose.activity.application as TotpApplication

    private fun addAccounts(vararg drafts: OtpAccountDraft) {
        // Adds run one at a time with a 2 ms pause between them; the list then shows them in this
        // order, octocat before bob, which the drag test starts from.
        drafts.forEach { runBlocking { app.repository.addAccount(it) }; Thread.sleep(2) }
        drafts.forEach { compose.waitForText(it.label) }
    }

    /**
     * Labels in the repository's stored order, read from the flow rather than from the screen.
     */
    private fun labels() = runBlocking { app.repository.observeAccounts().first().map { it.label } }

    private val github = OtpAccountDraft("GitHub", "octocat", "JBSWY3DPEHPK3PXP")
    private val acme = OtpAccountDraft("Acme", "bob", "GEZDGNBVGY3TQOJQ", OtpAlgorithm.SHA512, 8, 60)

    @Test
    fun listShowsEachAccountsCodeWithItsSettingsAndBrandMark() {
        addAccounts(github, acme)
        compose.waitUntil(3_000) {
            val now = System.currentTimeMillis()
            // Whole seconds; for example at s = 70 the 60 s account shows 50 s left and the 30 s
            // account 20 s, and waitUntil retries until the code and both countdowns match at the
            // same moment.
            val s = now / 1_000
            compose.shows(TotpGenerator().generate(acme.secretBase32, now, 60, 8, OtpAlgorithm.SHA512)) &&
                compose.shows("Осталось ${60 - s % 60} с") && compose.shows("Осталось ${30 - s % 30} с")
        }
        compose.onNodeWithContentDescription("github").assertExists()
        // At 360 dp the 8-digit code is laid out on one line.
        val layouts = mutableListOf<TextLayoutResult>()
        // Finds the one node whose text is exactly eight digits, acme's code, and asks it for its
        // text layout.
        compose.onNode(SemanticsMatcher("8-digit code") { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.matches(Regex("\\d{8}")) } })
            .fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        // A single layout result with lineCount 1 means the code did not wrap.
        assertEquals(1, layouts.single().lineCount)
    }

    @Test
    fun tappingACodeCopiesItAndClearClipboardEmptiesItLater() {
        app.securitySettingsRepository.setClearClipboard(true)
        addAccounts(github)
        var code = ""
        // The code is recomputed on each try, so it matches the current window when the screen
        // shows it.
        compose.waitUntil(3_000) { code = TotpGenerator().generate(github.secretBase32); compose.shows(code) }
        compose.onNodeWithText(code).performClick()
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        assertEquals(code, clipboard.primaryClip?.getItemAt(0)?.text)
        // Leaving the list does not stop the clear.
        compose.onNodeWithText("Настройки").performClick()
        // Runs everything the main looper has scheduled within the next 31 s, without waiting in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertFalse(clipboard.hasPrimaryClip())
    }

    @Test
    fun queryFiltersByIssuerOrLabelIgnoringCase() {
        addAccounts(github, acme)
        // Upper-case OCTO must still match octocat.
        compose.onNodeWithText("Поиск").performTextInput("OCTO")
        compose.waitUntil(3_000) { !compose.shows("bob") }
        compose.onNodeWithText("octocat").assertExists()
        // The field is found by the query it now shows.
        compose.onNodeWithText("OCTO").performTextClearance()
        compose.onNodeWithText("Поиск").performTextInput("acm")
        compose.waitUntil(3_000) { !compose.shows("octocat") }
        compose.onNodeWithText("bob").assertExists()
    }

    @Test
    fun draggingAHandleReordersAndSavesTheOrder() {
        addAccounts(github, acme)
        // The first handle belongs to the first row, octocat.
        compose.onAllNodesWithText("≡")[0].performTouchInput {
            down(center)
            // Holds for 1 s with a 1 px move, then drags four 40 px steps, 160 px down in total,
            // past bob.
            moveBy(Offset(0f, 1f), delayMillis = 1_000)
            repeat(4) { moveBy(Offset(0f, 40f)) }
            up()
        }
        // The new order must reach the repository, not only the screen.
        compose.waitUntil(5_000) { labels() == listOf("bob", "octocat") }
    }

    @Test
    fun deleteRemovesTheAccountAndSaysSo() {
        addAccounts(github)
        compose.onNodeWithText("Удалить").performClick()
        compose.waitForText("Аккаунт удалён.")
        compose.waitUntil(3_000) { !compose.shows("octocat") }
        assertEquals(emptyList<String>(), labels())
    }

    @Test
    fun editSavesIssuerAndLabelAndKeepsTheScreenOnABlankLabel() {
        addAccounts(github)
        compose.onNodeWithText("Изменить").performClick()
        // Saving with the label cleared must show the blank-label error and keep the edit screen
        // open.
        compose.onNodeWithText("octocat").performTextClearance()
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitForText("Укажите аккаунт.")
        compose.onNodeWithText("Сохранить").assertExists()
        compose.onNodeWithText("Аккаунт").performTextInput("alice")
        // Fields are found by their value while filled and by their label once empty.
        compose.onNodeWithText("GitHub").performTextClearance()
        compose.onNodeWithText("Сервис").performTextInput("GitLab")
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitUntil(5_000) { !compose.shows("Сохранить") && compose.shows("alice") && compose.shows("GitLab") }
        // The brand mark follows the new issuer, found by its content description gitlab.
        compose.waitUntil(3_000) { compose.onAllNodesWithContentDescription("gitlab").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun addByHandValidatesAndAddsTheAccount() {
        compose.onNodeWithText("Добавить вручную").performClick()
        compose.onNodeWithText("Аккаунт").performTextInput("octocat")
        compose.onNodeWithText("Добавить").performClick()
        compose.waitForText("Укажите секрет.")
        // The secret is typed in lower case and still accepted.
        compose.onNodeWithText("Секрет").performTextInput("jbswy3dpehpk3pxp")
        compose.onNodeWithText("Добавить").performClick()
        compose.waitForText("Код добавлен.")
        compose.waitUntil(3_000) { !compose.shows("Добавить") && compose.shows("octocat") }
    }
}
