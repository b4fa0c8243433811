/*
 * Hosts the Compose UI and handles the return from payment. Every incoming intent, at creation and
 * through onNewIntent, passes through capturePaymentReturn, which stores a matching URI in a state
 * flow. The composition watches that flow, asks the view model to refresh after payment, shows a
 * toast with the outcome and then clears the flow. Separately, the security settings turn
 * screenshot protection on or off for the window.
 */
package com.qualetix.totp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {
    private val paymentReturnUri = MutableStateFlow<Uri?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        capturePaymentReturn(intent)
        val app = application as TotpApplication
        lifecycleScope.launch {
            // The mask limits the change to the FLAG_SECURE bit, so passing 0 clears only that
            // flag when screenshots are allowed.
            app.securitySettingsRepository.settings.collect { window.setFlags(if (it.preventScreenshots) FLAG_SECURE else 0, FLAG_SECURE) }
        }
        setContent {
            val viewModel: AccountsViewModel = viewModel(
                factory = AccountsViewModel.factory(
                    repository = app.repository,
                    securitySettingsRepository = app.securitySettingsRepository,
                    remoteSessionRepository = app.remoteSessionRepository,
                    vaultSyncRepository = app.vaultSyncRepository,
                    vaultPasswordRepository = app.vaultPasswordRepository,
                ),
            )
            val returnUri by paymentReturnUri.collectAsStateWithLifecycle()
            // Keyed on the URI, so a new deep link restarts the effect; clearing it to null also
            // restarts it, and that run exits early.
            LaunchedEffect(returnUri) {
                if (returnUri == null) return@LaunchedEffect
                viewModel.refreshAfterPayment { result ->
                    val activated = result.getOrDefault(false)
                    Toast.makeText(
                        this@MainActivity,
                        if (activated) "AuthDock Pro активирован." else "Платёж обрабатывается. Обновим статус автоматически.",
                        Toast.LENGTH_LONG,
                    ).show()
                }
                paymentReturnUri.value = null
            }
            TotpApp(viewModel = viewModel, paymentReturnPending = returnUri != null)
        }
        // Null only on a fresh launch, so recreation such as rotation does not register another
        // launch.
        if (savedInstanceState == null) {
            ReviewPromptManager.registerLaunch(this)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the newest one.
        setIntent(intent)
        capturePaymentReturn(intent)
    }

    // Remembers the authdock://billing/complete deep link used to return from payment.
    private fun capturePaymentReturn(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme == "authdock" && uri.host == "billing" && uri.path == "/complete") {
            paymentReturnUri.value = uri
        }
    }
}
