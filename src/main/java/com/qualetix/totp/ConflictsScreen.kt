/*
 * Lists sync conflicts and lets the user resolve each one. The four actions are wrapped once per
 * view model. Preview and accept fetch the server copy and need the vault password from the shared
 * field, while keep-local and dismiss take only the account id. The password field starts from the
 * saved vault password, and saved tracks whether one is stored so that the forget button appears.
 * Previews live in a state map keyed by account id and are lost when the screen leaves
 * composition.
 */
package com.qualetix.totp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Accounts changed on two installs: each shows the local copy and what the server holds, and is
 * resolved by taking the server copy, keeping the local one (pushed on the next sync) or dismissing.
 */
@Composable
internal fun ConflictsScreen(viewModel: AccountsViewModel, snackbarHostState: SnackbarHostState) {
    val conflicts by viewModel.conflicts.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val preview = remember(viewModel) { PreviewRemoteConflictReference(viewModel) }
    val accept = remember(viewModel) { AcceptRemoteConflictReference(viewModel) }
    val keepLocal = remember(viewModel) { KeepLocalConflictReference(viewModel) }
    val dismiss = remember(viewModel) { DismissConflictReference(viewModel) }
    val password = remember { mutableStateOf(viewModel.vaultPasswordRepository.getPassword().orEmpty()) }
    var saved by remember { mutableStateOf(viewModel.hasSavedVaultPassword()) }
    val previews = remember { mutableStateMapOf<String, String>() }
    // Shared error handler for preview and accept; a missing message falls back to a fixed text.
    val fail: (Throwable) -> Unit = { error ->
        scope.launch { showSnackbarMessage(snackbarHostState, error.message ?: "Не удалось выполнить запрос.") }
    }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp)) {
        Text("Конфликты синхронизации", style = MaterialTheme.typography.titleLarge)
        if (conflicts.isEmpty()) Text("Конфликтов нет.")
        Field(password, "Пароль хранилища", secret = true)
        // Forgetting drops the stored password and empties the field, so later requests use only
        // what the user types.
        if (saved) {
            TextButton(onClick = {
                viewModel.clearSavedVaultPassword()
                saved = false
                password.value = ""
            }) { Text("Забыть пароль") }
        }
        // Cards sit inside a scrolling Column rather than a lazy list, so every conflict is
        // composed at once.
        conflicts.forEach { conflict ->
            val account = conflict.localAccount
            // The account id doubles as the test tag, so UI tests can find the card for each
            // account.
            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp).testTag(account.id)) {
                Column(Modifier.padding(12.dp)) {
                    Text(account.issuer ?: account.label, style = MaterialTheme.typography.titleMedium)
                    if (account.issuer != null) Text(account.label)
                    Text(
                        when {
                            conflict.remoteDeletedAtMillis != null -> "Удалён на другом устройстве"
                            conflict.hasRemoteSnapshot -> "Изменён на другом устройстве"
                            else -> "Копия с сервера ещё не получена"
                        },
                        color = MaterialTheme.colorScheme.error,
                    )
                    conflict.remoteUpdatedAtMillis?.let {
                        // Formatted in short date and time style with the device's default locale
                        // and time zone.
                        Text("На сервере: ${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(it))}")
                    }
                    previews[account.id]?.let { Text(it) }
                    FlowRow {
                        TextButton(onClick = {
                            preview(account.id, password.value) { result ->
                                saved = viewModel.hasSavedVaultPassword()
                                result.onSuccess { draft ->
                                    previews[account.id] = "Копия с сервера: " + listOfNotNull(draft.issuer, draft.label).joinToString(" · ")
                                }.onFailure(fail)
                            }
                        }) { Text("Просмотреть") }
                        TextButton(onClick = {
                            accept(account.id, password.value) { result ->
                                saved = viewModel.hasSavedVaultPassword()
                                result.onSuccess {
                                    scope.launch { showMessageSnackbar(snackbarHostState, "Принята версия с сервера.") }
                                }.onFailure(fail)
                            }
                        }) { Text("Взять с сервера") }
                        // These two actions take no callback, so this screen gives no
                        // confirmation; a card goes away only when the conflicts flow changes.
                        TextButton(onClick = { keepLocal(account.id) }) { Text("Оставить мою") }
                        TextButton(onClick = { dismiss(account.id) }) { Text("Скрыть") }
                    }
                }
            }
        }
    }
}
