/*
 * Keeps the app behind a PIN or biometric check. rememberAppLock owns the locked flag: it starts
 * locked when the app lock is on and sets it again whenever the activity stops. The caller reads
 * the flag to decide whether to show AppLockScreen and clears it through onUnlock. AppLockScreen
 * checks a typed PIN with the view model or runs BiometricPrompt, and both paths end in the same
 * onUnlock callback.
 */
package com.qualetix.totp

import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Whether the app is locked: on start while the app lock is on, and again each time the activity
 * leaves the foreground.
 */
@Composable
internal fun rememberAppLock(viewModel: AccountsViewModel): MutableState<Boolean> {
    val settings by viewModel.securitySettings.collectAsStateWithLifecycle()
    // The observer below is registered once per lifecycle owner. Reading the setting through
    // rememberUpdatedState lets it see the current value without being registered again when the
    // setting changes.
    val lockEnabled by rememberUpdatedState(settings.appLockEnabled)
    // The starting value is read once, so switching the app lock on later does not lock at once,
    // only at the next ON_STOP.
    val locked = remember { mutableStateOf(viewModel.securitySettings.value.appLockEnabled) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && lockEnabled) locked.value = true
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Whatever this returns is what DisposableEffect runs when the owner changes or the
        // composable leaves composition.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    return locked
}

/**
 * The PIN prompt drawn over the app while it is locked; with biometric unlock on it also offers
 * BiometricPrompt.
 */
@Composable
internal fun AppLockScreen(viewModel: AccountsViewModel, onUnlock: () -> Unit) {
    val settings by viewModel.securitySettings.collectAsStateWithLifecycle()
    // BiometricPrompt needs a FragmentActivity, so this screen must be hosted in one; any other
    // context makes the cast throw.
    val activity = LocalContext.current as FragmentActivity
    val pin = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(24.dp)) {
            Text("Приложение заблокировано", style = MaterialTheme.typography.titleLarge)
            Field(pin, "PIN", secret = true, keyboardType = KeyboardType.NumberPassword)
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(onClick = {
                viewModel.verifyPin(pin.value) { valid ->
                    if (valid) onUnlock() else error.value = "Неверный PIN."
                    // The field is emptied after every check, whether the PIN was right or wrong.
                    pin.value = ""
                }
            }) { Text("Разблокировать") }
            if (settings.biometricUnlockEnabled) {
                TextButton(onClick = {
                    val callback = object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onUnlock()

                        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                            // The negative button switches back to PIN entry, so pressing it is
                            // not reported; the text of every other error is shown under the
                            // field.
                            if (errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) error.value = errString.toString()
                        }
                    }
                    BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(
                        BiometricPrompt.PromptInfo.Builder()
                            .setTitle("Разблокировка")
                            .setNegativeButtonText("Ввести PIN")
                            .build(),
                    )
                }) { Text("Разблокировать по биометрии") }
            }
        }
    }
}
