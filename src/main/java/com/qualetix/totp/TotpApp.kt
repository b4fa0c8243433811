/*
 * Holds the navigation and lock state and picks the composable for the current AppScreen. The
 * current screen and the id of the account being edited are kept with rememberSaveable, so they
 * survive configuration changes and process recreation. The snackbar host is remembered once and
 * passed to every screen that shows messages. The lock screen is drawn after the Scaffold, so it
 * lies on top, and its unlock callback is the only place here that clears locked.
 */
package com.qualetix.totp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics

/**
 * The app's top composable: one screen at a time, chosen from AppScreen, over a shared snackbar.
 */
@Composable
fun TotpApp(viewModel: AccountsViewModel, paymentReturnPending: Boolean) {
    val snackbarHostState = remember { SnackbarHostState() }
    var screen by rememberSaveable { mutableStateOf(AppScreen.Accounts) }
    // Navigation is a plain state write; screens call it from callbacks, and TotpApp recomposes
    // with the new screen.
    val navigate: (AppScreen) -> Unit = { screen = it }
    // A billing return link opens the Sync screen, where the plan it refreshes is shown.
    LaunchedEffect(paymentReturnPending) { if (paymentReturnPending) screen = AppScreen.Sync }
    // Empty until a row's edit action sets it together with the switch to EditAccount below.
    var editAccountId by rememberSaveable { mutableStateOf("") }
    var locked by rememberAppLock(viewModel)
    // Back returns to the list from any other screen; on the list itself, or while locked, it
    // passes on to other handlers.
    BackHandler(enabled = screen != AppScreen.Accounts && !locked) { screen = AppScreen.Accounts }
    MaterialTheme {
        // While locked the content stays composed (a document picker's result still arrives) but is
        // covered by the PIN prompt and hidden from semantics.
        Scaffold(if (locked) Modifier.clearAndSetSemantics {} else Modifier, snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
            Box(Modifier.padding(padding)) {
                // Accounts and any value not listed here fall to the else branch, the account
                // list.
                when (screen) {
                    AppScreen.Sync -> SyncScreen(viewModel, snackbarHostState, navigate)
                    AppScreen.AddManual -> AddManualScreen(viewModel, snackbarHostState, navigate)
                    AppScreen.EditAccount -> EditAccountScreen(viewModel, editAccountId, snackbarHostState, navigate)
                    AppScreen.ScanQr -> ScanQrScreen(viewModel, snackbarHostState, navigate)
                    AppScreen.Settings -> SettingsScreen(viewModel, navigate)
                    AppScreen.SetPin -> SetPinScreen(viewModel, navigate)
                    AppScreen.Backup -> BackupScreen(viewModel)
                    AppScreen.Conflicts -> ConflictsScreen(viewModel, snackbarHostState)
                    AppScreen.Guides -> GuidesScreen(viewModel, snackbarHostState)
                    else -> AccountsScreen(viewModel, snackbarHostState, navigate) { id ->
                        editAccountId = id
                        screen = AppScreen.EditAccount
                    }
                }
            }
        }
        // Unlocking only flips the local flag; the screen underneath stayed composed and keeps its
        // state.
        if (locked) AppLockScreen(viewModel) { locked = false }
    }
}
