/*
 * Starts MainActivity, adds one account through the application's repository and waits for the
 * list to show its label, a current code and its issuer.
 */
package com.qualetix.totp

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.qualetix.totp.domain.totp.OtpAccountDraft
import com.qualetix.totp.domain.totp.TotpGenerator
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest : AppTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsAndShowsAnAddedAccountWithItsCurrentCode() {
        val app = compose.activity.application as TotpApplication
        runBlocking { app.repository.addAccount(OtpAccountDraft("GitHub", "octocat", "JBSWY3DPEHPK3PXP")) }
        compose.waitForText("octocat")
        val now = System.currentTimeMillis()
        // Codes for now and one second earlier, with duplicates dropped, so a window turning over
        // between rendering and this line still matches.
        val codes = listOf(now - 1_000, now).map { TotpGenerator().generate("JBSWY3DPEHPK3PXP", it) }.distinct()
        compose.waitUntil(3_000) { codes.any { compose.shows(it) } }
        compose.onNodeWithText("GitHub").assertExists()
    }
}
