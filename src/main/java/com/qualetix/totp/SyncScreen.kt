/*
 * Drives the cloud vault account from two view-model flows. While remoteSession is null, only the
 * sign-in forms show; once a session exists, the profile, sync, verification, password, deletion
 * and logout controls show instead. Each request takes a callback with a Result, and most pass it
 * through report, which turns it into the one status line at the top. Field values and the status
 * are remembered, so they survive recomposition but not leaving the screen.
 */
package com.qualetix.totp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

/**
 * The vault account: sign-in by password or email code when signed out; profile, sync now, email
 * verification, password change, account deletion and logout when signed in.
 */
@Composable
internal fun SyncScreen(
    viewModel: AccountsViewModel,
    snackbarHostState: SnackbarHostState,
    navigate: (AppScreen) -> Unit,
) {
    val session by viewModel.remoteSession.collectAsStateWithLifecycle()
    val profile by viewModel.accountProfile.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Empty hides the status line.
    var status by remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // One state backs both the login-code field and the verification-code field; they sit in
    // different branches and never show at once.
    val code = remember { mutableStateOf("") }
    val currentPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    // Shows the error of a failed step, or the given text once it succeeds.
    fun report(success: String = ""): (Result<*>) -> Unit = { result ->
        status = result.fold({ success }, { it.message ?: "Не удалось выполнить запрос." })
    }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
        TextButton(onClick = { navigate(AppScreen.Accounts) }) { Text("Назад") }
        Text("Синхронизация", style = MaterialTheme.typography.titleLarge)
        if (status.isNotEmpty()) Text(status, color = MaterialTheme.colorScheme.primary)
        // The return at the end of this branch stops the rest of the Column, so the signed-in
        // controls never compose without a session.
        if (session == null) {
            Field(email, "Email")
            Field(password, "Пароль", secret = true)
            // Reference objects are built on each click and called like functions; report() with
            // no argument turns a success into an empty status, which hides the line.
            Button(onClick = { LoginRemoteReference(viewModel)(email.value, password.value, report()) }) { Text("Войти") }
            Button(onClick = { RegisterRemoteReference(viewModel)(email.value, password.value, report()) }) {
                Text("Зарегистрироваться")
            }
            Button(onClick = { RequestEmailLoginCodeReference(viewModel)(email.value, report("Код отправлен на почту.")) }) {
                Text("Получить код входа")
            }
            Field(code, "Код из письма")
            Button(onClick = { ConfirmEmailLoginCodeReference(viewModel)(email.value, code.value, report()) }) {
                Text("Войти по коду")
            }
            TextButton(onClick = {
                RequestPasswordResetReference(viewModel)(email.value, report("Письмо для восстановления пароля отправлено."))
            }) { Text("Забыли пароль?") }
            return@Column
        }
        // Copied to a local val because profile is a delegated property, and Kotlin cannot
        // smart-cast it to non-null.
        val account = profile
        if (account != null) {
            Text(account.email, style = MaterialTheme.typography.titleMedium)
            Text(
                when {
                    !account.isPro -> "Бесплатный тариф"
                    account.proUntil != null -> "Pro до ${account.proUntil}"
                    else -> "Pro"
                },
            )
        }
        Button(onClick = {
            viewModel.syncVault { result ->
                status = result.fold(
                    { "Отправлено: ${it.pushedCount}, получено: ${it.pulledCount}, конфликтов: ${it.conflictCount}." },
                    { it.message ?: "Не удалось выполнить запрос." },
                )
            }
        }) { Text("Синхронизировать") }
        ProOffer(viewModel, snackbarHostState)
        // Falls back to the typed email while the profile is null.
        val accountEmail = account?.email ?: email.value
        Button(onClick = { RequestEmailVerificationReference(viewModel)(accountEmail, report("Код отправлен на почту.")) }) {
            Text("Отправить код подтверждения")
        }
        Field(code, "Код из письма")
        Button(onClick = {
            ConfirmEmailVerificationCodeReference(viewModel)(accountEmail, code.value, report("Email подтверждён."))
        }) { Text("Подтвердить email") }
        Field(currentPassword, "Текущий пароль", secret = true)
        // Accounts signed in by email code have no password, and the current one is then left out.
        val hasPassword = account?.hasPassword != false
        Field(newPassword, "Новый пароль", secret = true)
        Button(onClick = {
            viewModel.changeRemotePassword(currentPassword.value.takeIf { hasPassword }, newPassword.value) { result ->
                report()(result)
                // The snackbar comes only on success, on top of report clearing the status line.
                if (result.isSuccess) scope.launch { showPasswordChangedSnackbar(snackbarHostState) }
            }
        }) { Text("Сменить пароль") }
        // Sends the typed current password; on success the status reports that the cloud account
        // was deleted.
        Button(onClick = { viewModel.deleteRemoteAccount(currentPassword.value, report("Облачный аккаунт удалён.")) }) {
            Text("Удалить аккаунт")
        }
        Button(onClick = {
            status = ""
            viewModel.logoutRemote()
            scope.launch { showLoggedOutSnackbar(snackbarHostState) }
        }) { Text("Выйти") }
    }
}

/**
 * A single-line text field bound to state; a secret one hides what is typed.
 */
@Composable
internal fun Field(state: MutableState<String>, label: String, secret: Boolean = false, keyboardType: KeyboardType = KeyboardType.Unspecified) {
    // Every keystroke writes to the caller's MutableState, so a click handler reads the latest
    // text; keyboardType changes only the soft keyboard, not what is accepted.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}
