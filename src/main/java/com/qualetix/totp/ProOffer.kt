/*
 * Lists the Pro plans with their prices. For a signed-in user without Pro, it starts checkout by
 * asking the view model for a URL and opening it with an ACTION_VIEW intent.
 */
package com.qualetix.totp

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

/**
 * The Pro plans, and the upgrade for a signed-in account without Pro: the checkout page opens in
 * the browser and returns through MainActivity's billing link.
 */
@Composable
internal fun ProOffer(viewModel: AccountsViewModel, snackbarHostState: SnackbarHostState) {
    val plans by viewModel.billingPlans.collectAsStateWithLifecycle()
    val session by viewModel.remoteSession.collectAsStateWithLifecycle()
    val profile by viewModel.accountProfile.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    Column(Modifier.padding(12.dp)) {
        Text("Pro", style = MaterialTheme.typography.titleLarge)
        // Each plan shows its label and its amount in rubles.
        plans.forEach { Text("${it.label} — ${it.amountRub} ₽") }
        when {
            // Branch order: an active Pro status wins, then a missing session. The end date is
            // added only when proUntil is set.
            profile?.isPro == true -> Text("Pro активен" + profile?.proUntil?.let { " до $it" }.orEmpty())
            // Signed-out users get this text; otherwise the checkout button follows. There,
            // mapCatching turns an exception from startActivity, such as no app handling the link,
            // into a failure shown in the same snackbar as a failed URL request.
            session == null -> Text("Сначала войдите в аккаунт.")
            else -> Button(onClick = {
                viewModel.createCheckoutUrl { result ->
                    result.mapCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
                        .onFailure { scope.launch { showErrorSnackbar(snackbarHostState, it) } }
                }
            }) { Text("Оформить Pro") }
        }
    }
}
