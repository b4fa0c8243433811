/*
 * A form collects issuer, account name and secret and passes them to the view model's addAccount.
 * Its result decides between two outcomes: go back to the list with a confirmation, or stay on the
 * form and show the error message. The three fields use rememberSaveable, so typed text survives
 * activity recreation.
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
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Adds an account from a typed issuer, account name and Base32 secret; the view model validates.
 */
@Composable
internal fun AddManualScreen(
    viewModel: AccountsViewModel,
    snackbarHostState: SnackbarHostState,
    navigate: (AppScreen) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var issuer by rememberSaveable { mutableStateOf("") }
    var label by rememberSaveable { mutableStateOf("") }
    var secret by rememberSaveable { mutableStateOf("") }
    Column(Modifier.padding(16.dp)) {
        OutlinedTextField(issuer, { issuer = it }, label = { Text("Сервис") }, singleLine = true)
        OutlinedTextField(label, { label = it }, label = { Text("Аккаунт") }, singleLine = true)
        OutlinedTextField(secret, { secret = it }, label = { Text("Секрет") }, singleLine = true)
        // Nothing is validated here; the fields go to the view model as typed, empty or not, and
        // its callback result is the only outcome.
        Button(onClick = {
            viewModel.addAccount(issuer, label, secret) { result ->
                result.onSuccess {
                    navigate(AppScreen.Accounts)
                    // The list outlives this screen, so the snackbar runs in the view model's scope.
                    viewModel.viewModelScope.launch { showCodeAddedSnackbar(snackbarHostState) }
                }.onFailure { error ->
                    scope.launch { showMessageSnackbar(snackbarHostState, error.message ?: "Не удалось добавить код.") }
                }
            }
        }) { Text("Добавить") }
    }
}
