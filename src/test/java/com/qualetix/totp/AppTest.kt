/*
 * Gives every Robolectric test class one shared vault service, started on first use, and registers
 * the keystore before any test in the class runs. Two ComposeTestRule helpers find text on screen.
 */
package com.qualetix.totp

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.qualetix.totp.stub.AndroidKeyStoreStub
import com.qualetix.totp.stub.VaultServiceStub
import org.junit.BeforeClass

/**
 * Base of the Robolectric tests: the device keystore stand-in is registered, and the app is
 * pointed at the vault service stand-in, before the application is created.
 */
abstract class AppTest {
    companion object {
        /**
         * Started on first access and then shared by all later accesses.
         */
        val vaultService: VaultServiceStub by lazy { VaultServiceStub.start() }

        @JvmStatic
        @BeforeClass
        fun installStubs() {
            AndroidKeyStoreStub.install()
            // Set in @BeforeClass, before each test's rule creates the activity and the
            // application reads this property.
            System.setProperty("totp.api.baseUrl", vaultService.baseUrl)
        }
    }
}

/** Whether some node shows the text. */
internal fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

/** Waits until some node shows the text. */
internal fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 5_000) = waitUntil(timeoutMillis) { shows(text) }
