/*
 * Drives the security settings UI in MainActivity: the clipboard and screenshot switches, setting
 * a PIN, the lock screen and biometric unlock. It checks persistence by recreating the activity.
 * State is read through app.securitySettingsRepository, and restart recreates the scenario, so
 * settings must come back from storage and not only from memory.
 */
package com.qualetix.totp

import android.view.WindowManager.LayoutParams.FLAG_SECURE
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.qualetix.totp.data.settings.SecuritySettingsRepository
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(AndroidJUnit4::class)
class SecurityScreensTest : AppTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * These are getters rather than stored values, so each read uses the current activity after a
     * recreate.
     */
    private val app get() = compose.activity.application as TotpApplication
    private val settings get() = app.securitySettingsRepository.settings.value

    /**
     * The longer ten-second timeout covers screens that appear only after asynchronous work.
     */
    private fun waitFor(text: String) = compose.waitForText(text, 10_000)

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun restart() = compose.activityRule.scenario.recreate()

    private fun unlock(pin: String) {
        // Replacement rather than input clears any PIN typed on an earlier attempt.
        compose.onNodeWithText("PIN").performTextReplacement(pin)
        click("Разблокировать")
    }

    @Test
    fun settingsSwitchesChangeAndPersist() {
        click("Настройки")
        // Without a PIN the repository reports no biometrics, so the switch is not offered.
        compose.onNodeWithText("Разблокировка по биометрии").assertDoesNotExist()
        // Clipboard clearing starts on, and turning it off must survive the restart.
        compose.onNodeWithText("Очищать буфер обмена").assertIsOn().performClick()
        restart()
        compose.onNodeWithText("Очищать буфер обмена").assertIsOff()
        // A fresh repository reads only from storage, so this proves the value was written.
        assertFalse(SecuritySettingsRepository(app).settings.value.clearClipboard)
    }

    @Test
    fun screenshotBlockingFollowsTheSetting() {
        // The screen counts as protected when FLAG_SECURE is set on the window.
        fun secure() = compose.activity.window.attributes.flags and FLAG_SECURE != 0
        assertFalse(secure())
        click("Настройки")
        click("Запрещать скриншоты")
        // Waiting for idle lets the window flag change take effect before it is read.
        compose.waitForIdle()
        assertTrue(secure())
        restart()
        // After recreate, the flag is set again from the stored setting.
        assertTrue(secure())
        click("Запрещать скриншоты")
        compose.waitForIdle()
        assertFalse(secure())
    }

    @Test
    fun setPinShowsErrorsThenTurnsTheLockOn() {
        click("Настройки")
        click("Установить PIN")
        compose.onNodeWithText("PIN").performTextInput("1234")
        compose.onNodeWithText("Повторите PIN").performTextInput("1235")
        click("Сохранить PIN")
        // Mismatched entries show an error and leave the lock off.
        waitFor("PIN-коды не совпадают.")
        assertFalse(settings.appLockEnabled)
        compose.onNodeWithText("Повторите PIN").performTextReplacement("1234")
        click("Сохранить PIN")
        // The biometric switch is offered only once a PIN exists, so its appearance marks the save
        // as done.
        waitFor("Разблокировка по биометрии")
        assertTrue(settings.appLockEnabled)
    }

    @Test
    fun appLockAsksForThePinOnStartAndAfterBackground() {
        // Setting the PIN through the repository turns the lock on without using the UI.
        app.securitySettingsRepository.setPin("1234")
        restart()
        waitFor("Приложение заблокировано")
        compose.onNodeWithText("Настройки").assertDoesNotExist()
        unlock("0000")
        // A wrong PIN keeps the lock screen and hides the rest of the app.
        waitFor("Неверный PIN.")
        compose.onNodeWithText("Настройки").assertDoesNotExist()
        unlock("1234")
        waitFor("Настройки")
        compose.onNodeWithText("Приложение заблокировано").assertDoesNotExist()

        // Moving to CREATED and back to RESUMED acts as a trip to the background, after which the
        // app locks again.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        waitFor("Приложение заблокировано")
        unlock("1234")
        waitFor("Настройки")
        click("Настройки")
        click("Отключить блокировку")
        assertFalse(settings.appLockEnabled)
        restart()
        // With the lock disabled, a restart goes straight to the app.
        compose.onNodeWithText("Приложение заблокировано").assertDoesNotExist()
    }

    @Test
    fun biometricPromptUnlocks() {
        app.securitySettingsRepository.setPin("1234")
        // Biometric unlock is accepted only after a PIN exists, so these two calls must stay in
        // this order.
        app.securitySettingsRepository.setBiometricUnlock(true)
        restart()
        click("Разблокировать по биометрии")
        // The prompt is shown asynchronously, so the test waits until Robolectric holds one.
        compose.waitUntil(5_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor("Настройки")
        compose.onNodeWithText("Приложение заблокировано").assertDoesNotExist()
    }
}
