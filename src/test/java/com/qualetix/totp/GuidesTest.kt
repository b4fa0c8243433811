/*
 * Opens the guides list and checks one guide card: its title, its category line, its summary, its
 * link and an image described by the guide's key. It then opens that guide and waits for a step
 * image, described by the step's text, and the numbered step title.
 */
package com.qualetix.totp

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class GuidesTest : AppTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun guidesListAndAGuideShowsItsStepsWithTheScreenshot() {
        compose.onNodeWithText("Инструкции").performClick()
        compose.waitForText("Двухфакторная защита GitHub")
        // The category line joins the service name and its section with a middle dot.
        compose.onNodeWithText("GitHub · Разработка").assertExists()
        compose.onNodeWithText("Подключите приложение-аутентификатор к аккаунту GitHub.").assertExists()
        compose.onNodeWithText("https://github.com/settings/security").assertExists()
        compose.onNodeWithContentDescription("github").assertExists()

        compose.onNodeWithText("Двухфакторная защита GitHub").performClick()
        // The step image appears only after the screen loads, so the test polls for up to five
        // seconds instead of asserting at once.
        compose.waitUntil(5_000) {
            compose.onAllNodesWithContentDescription("Откройте настройки безопасности").fetchSemanticsNodes().isNotEmpty()
        }
        // Step titles carry their number as a prefix.
        compose.onNodeWithText("2. Отсканируйте QR-код").assertExists()
    }
}
