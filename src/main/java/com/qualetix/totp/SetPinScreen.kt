package com.qualetix.totp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * A PIN and its confirmation; setPin checks them and, on success, turns the app lock on.
 */
@Composable
internal fun SetPinScreen(viewModel: AccountsViewModel, navigate: (AppScreen) -> Unit) {
    val pin = remember { mutableStateOf("") }
    val confirmPin = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    Column(Modifier.padding(16.dp)) {
        Text("Установить PIN", style = MaterialTheme.typography.titleLarge)
        PinField("PIN", pin.value) { pin.value = it }
        PinField("Повторите PIN", confirmPin.value) { confirmPin.value = it }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(onClick = {
            viewModel.setPin(pin.value, confirmPin.value) { result ->
                result.onSuccess { navigate(AppScreen.Settings) }.onFailure { error.value = it.message }
            }
        }) { Text("Сохранить PIN") }
    }
}

@Composable
internal fun PinField(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
    )
}
