/*
 * Collects a PIN twice in masked numeric fields and hands both to setPin, which alone decides
 * whether they are acceptable. Success returns to Settings. A failure shows its message under the
 * fields and leaves the typed values in place for correction.
 */
package com.qualetix.totp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * A PIN and its confirmation; setPin checks them and, on success, turns the app lock on.
 */
@Composable
internal fun SetPinScreen(viewModel: AccountsViewModel, navigate: (AppScreen) -> Unit) {
    val pin = remember { mutableStateOf("") }
    val confirmPin = remember { mutableStateOf("") }
    // Null hides the error line; it holds the last failure's message, and a failure whose message
    // is null also shows nothing.
    val error = remember { mutableStateOf<String?>(null) }
    Column(Modifier.padding(16.dp)) {
        Text("Установить PIN", style = MaterialTheme.typography.titleLarge)
        Field(pin, "PIN", secret = true, keyboardType = KeyboardType.NumberPassword)
        Field(confirmPin, "Повторите PIN", secret = true, keyboardType = KeyboardType.NumberPassword)
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(onClick = {
            viewModel.setPin(pin.value, confirmPin.value) { result ->
                result.onSuccess { navigate(AppScreen.Settings) }.onFailure { error.value = it.message }
            }
        }) { Text("Сохранить PIN") }
    }
}
