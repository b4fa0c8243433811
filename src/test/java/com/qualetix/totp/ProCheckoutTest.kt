/*
 * Covers the Pro purchase path from both ends. The first test has a second install push a locked
 * item so a locked card appears, then follows that card's offer to checkout and inspects the VIEW
 * intent the activity starts. The second test delivers the payment return deep link to
 * MainActivity twice. The first delivery goes to the running activity while the account is still
 * free and reports processing. The second arrives as the launch intent of a fresh start after the
 * server marks the account Pro, and reports activation.
 */
package com.qualetix.totp

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.qualetix.totp.data.remote.VaultItemCreateRequest
import com.qualetix.totp.data.remote.VaultPayload
import com.qualetix.totp.domain.totp.OtpAlgorithm
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class ProCheckoutTest : AppTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun lockedCardLeadsToTheProOfferWhichOpensTheCheckout() {
        val app = compose.activity.application as TotpApplication
        runBlocking {
            // The other install pushed an account that stays locked without Pro.
            val (other, token) = signInWithSecondInstall(app, "offer@example.com")
            // The pushed payload has a null secret and proLocked set to true, and version 1 for a
            // new item.
            other.createVaultItem(token, VaultItemCreateRequest(null, VaultPayload("Bank", "me", null, OtpAlgorithm.SHA1, 6, 30, proLocked = true), 1))
            app.vaultSyncRepository.syncIfAuthenticated()
        }
        // The locked card appears only after the sync above brings the item in.
        compose.waitForText("Доступно в Pro")
        compose.onNodeWithText("Доступно в Pro").performClick()
        compose.waitForText("Оформить Pro")
        compose.onNodeWithText("Оформить Pro").performScrollTo().performClick()
        // Checkout opens asynchronously, so the test waits until Robolectric has recorded a
        // started activity.
        compose.waitUntil(5_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val checkout = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, checkout.action)
        // The checkout link lies under the vault service's base URL.
        assertTrue(checkout.dataString!!.startsWith("${vaultService.baseUrl}/checkout/"))
    }

    @Test
    fun paymentReturnLinkReportsProcessingUntilTheAccountIsPro() {
        val app = ApplicationProvider.getApplicationContext<TotpApplication>()
        runBlocking { signInWithSecondInstall(app, "return@example.com") }
        val paymentReturn = Intent(Intent.ACTION_VIEW, Uri.parse("authdock://billing/complete"))
        // The manifest must route the return link to MainActivity, or the deep link never reaches
        // the app.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(paymentReturn, 0)!!.activityInfo.name)
        // A separate activity from the compose rule's lets the test drive onNewIntent directly.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()

        // The view model's callbacks arrive on the main looper, which is idled while waiting.
        fun awaitToast(text: String) = compose.waitUntil(5_000) {
            // Idling runs the posted callbacks so the toast can appear before it is compared.
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast() == text
        }

        // Delivered while running (onNewIntent), then as the launch intent of a fresh start.
        activity.newIntent(paymentReturn)
        awaitToast("Платёж обрабатывается. Обновим статус автоматически.")
        // The Sync screen, with the plan, stays shown.
        compose.waitForText("Бесплатный тариф")
        compose.waitForIdle()
        compose.onNodeWithText("Бесплатный тариф").assertExists()
        // Marking the account Pro on the server is what switches the next check to the activated
        // message.
        vaultService.setPro("return@example.com", null)
        Robolectric.buildActivity(MainActivity::class.java, paymentReturn).setup()
        awaitToast("AuthDock Pro активирован.")
        // The profile the app holds now reports Pro.
        assertTrue(app.remoteSessionRepository.accountProfile.value!!.isPro)
    }
}
