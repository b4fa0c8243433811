/*
 * Shows the security settings from the view model's flow and writes each switch change back
 * through a setter object built on the view model. hasPin decides which lock controls appear. With
 * a PIN, the biometric switch and the button that turns the lock off are shown; without one, a
 * button leads to SetPin. Backup and back navigation are offered in both cases.
 */
package com.qualetix.totp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Security switches, the PIN lock and the way to backups.
 */
@Composable
internal fun SettingsScreen(viewModel: AccountsViewModel, navigate: (AppScreen) -> Unit) {
    // Collected with the lifecycle, so updates pause while the screen is in the background; each
    // new value recomposes the switches.
    val settings by viewModel.securitySettings.collectAsStateWithLifecycle()
    Column(Modifier.padding(16.dp)) {
        Text("Настройки", style = MaterialTheme.typography.titleLarge)
        SettingSwitch("Запрещать скриншоты", settings.preventScreenshots, PreventScreenshotsSetter(viewModel))
        SettingSwitch("Очищать буфер обмена", settings.clearClipboard, ClearClipboardSetter(viewModel))
        // The repository reports biometrics only while a PIN exists, so the switch is offered only then.
        if (settings.hasPin) {
            SettingSwitch("Разблокировка по биометрии", settings.biometricUnlockEnabled, BiometricUnlockSetter(viewModel))
            TextButton(onClick = viewModel::disableAppLock) { Text("Отключить блокировку") }
        } else {
            TextButton(onClick = { navigate(AppScreen.SetPin) }) { Text("Установить PIN") }
        }
        TextButton(onClick = { navigate(AppScreen.Backup) }) { Text("Резервная копия") }
        TextButton(onClick = { navigate(AppScreen.Accounts) }) { Text("Назад") }
    }
}

@Composable
private fun SettingSwitch(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is the toggle target with the Switch role, so a tap anywhere on it flips the
    // setting and accessibility services read a single switch.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, Modifier.weight(1f))
        // A null handler makes the Switch display-only, leaving the row as the one control that
        // takes the tap.
        Switch(checked = checked, onCheckedChange = null)
    }
}
