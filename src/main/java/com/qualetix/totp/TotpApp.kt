package com.qualetix.totp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * The app's top composable: one screen at a time, chosen from AppScreen, over a shared snackbar.
 */
@Composable
fun TotpApp(viewModel: AccountsViewModel, paymentReturnPending: Boolean) {
    val snackbarHostState = remember { SnackbarHostState() }
    var screen by rememberSaveable { mutableStateOf(AppScreen.Accounts) }
    val navigate: (AppScreen) -> Unit = { screen = it }
    var editAccountId by rememberSaveable { mutableStateOf("") }
    BackHandler(enabled = screen != AppScreen.Accounts) { screen = AppScreen.Accounts }
    MaterialTheme {
        Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
            Box(Modifier.padding(padding)) {
                when (screen) {
                    AppScreen.Sync -> SyncScreen(viewModel, snackbarHostState, navigate)
                    AppScreen.AddManual -> AddManualScreen(viewModel, snackbarHostState, navigate)
                    AppScreen.EditAccount -> EditAccountScreen(viewModel, editAccountId, snackbarHostState, navigate)
                    AppScreen.ScanQr -> ScanQrScreen(viewModel, snackbarHostState, navigate)
                    else -> AccountsScreen(viewModel, snackbarHostState, navigate) { id ->
                        editAccountId = id
                        screen = AppScreen.EditAccount
                    }
                }
            }
        }
    }
}
