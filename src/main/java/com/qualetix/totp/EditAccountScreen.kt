/*
 * Edits the issuer and label of the account with the given id and sends both to
 * updateAccountMetadata. Success returns to the list; failure stays on the form and shows a
 * snackbar.
 */
package com.qualetix.totp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

/**
 * Edits one account's issuer and label; a failed save stays here and shows why.
 */
@Composable
internal fun EditAccountScreen(
    viewModel: AccountsViewModel,
    accountId: String,
    snackbarHostState: SnackbarHostState,
    navigate: (AppScreen) -> Unit,
) {
    val accounts by viewModel.accounts.collectAsStateWithLifecycle()
    // Draws nothing while no account has this id, for example before the list has loaded or after
    // the account was deleted.
    val account = accounts.firstOrNull { it.id == accountId } ?: return
    val scope = rememberCoroutineScope()
    // Keyed by accountId, so opening another account starts from that account's values; a null
    // issuer starts as an empty field.
    var issuer by rememberSaveable(accountId) { mutableStateOf(account.issuer.orEmpty()) }
    var label by rememberSaveable(accountId) { mutableStateOf(account.label) }
    Column(Modifier.padding(16.dp)) {
        OutlinedTextField(issuer, { issuer = it }, label = { Text("Сервис") }, singleLine = true)
        OutlinedTextField(label, { label = it }, label = { Text("Аккаунт") }, singleLine = true)
        // Both fields are sent as typed, blanks included, and the view model decides whether they
        // are accepted.
        Button(onClick = {
            viewModel.updateAccountMetadata(accountId, issuer, label) { result ->
                result.onSuccess { navigate(AppScreen.Accounts) }.onFailure { error ->
                    scope.launch { showMessageSnackbar(snackbarHostState, error.message ?: "Не удалось сохранить.") }
                }
            }
        }) { Text("Сохранить") }
    }
}
