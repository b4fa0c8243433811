/*
 * Exports accounts as a password-protected backup through the system file picker, and imports one
 * back. Export takes two steps. createBackup builds the text, which waits in pendingBackup while
 * the user picks a destination, and the CreateDocument result then writes it with
 * saveBackupDocument. Import opens any file and hands it to importBackupDocument together with the
 * typed import password.
 */
package com.qualetix.totp

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

/**
 * Encrypted export to a file the user picks, and import from one.
 */
@Composable
internal fun BackupScreen(viewModel: AccountsViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // createBackup exports accounts.value; collecting keeps that value current while this screen is open.
    viewModel.accounts.collectAsStateWithLifecycle()
    val exportPassword = remember { mutableStateOf("") }
    val importPassword = remember { mutableStateOf("") }
    val exportMessage = remember { mutableStateOf<String?>(null) }
    val importMessage = remember { mutableStateOf("") }
    // Saveable, so the built backup survives the activity being recreated while the file picker is
    // in front.
    val pendingBackup = rememberSaveable { mutableStateOf<String?>(null) }
    val createDocument = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        val backup = pendingBackup.value
        // Cleared before the checks, so cancelling the picker discards the backup and the next
        // export builds it again.
        pendingBackup.value = null
        if (uri != null && backup != null) scope.launch { saveBackupDocument(context, uri, backup, exportMessage) }
    }
    val openDocument = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { importBackupDocument(context, uri, viewModel, importPassword, importMessage) }
    }
    Column(Modifier.padding(16.dp)) {
        Text("Резервная копия", style = MaterialTheme.typography.titleLarge)
        Field(exportPassword, "Пароль резервной копии", secret = true)
        Button(onClick = {
            viewModel.createBackup(exportPassword.value) { result ->
                result.onSuccess {
                    pendingBackup.value = it
                    // This is only the suggested file name; the user can change it in the picker.
                    createDocument.launch("authdock-backup.txt")
                }.onFailure { exportMessage.value = it.message ?: "Не удалось создать резервную копию." }
            }
        }) { Text("Сохранить резервную копию") }
        // exportMessage uses null to mean nothing to show, while importMessage uses the empty
        // string.
        exportMessage.value?.let { Text(it) }
        Field(importPassword, "Пароль для импорта", secret = true)
        // Any file type can be picked; whether the file is a backup is left to
        // importBackupDocument.
        Button(onClick = { openDocument.launch(arrayOf("*/*")) }) { Text("Импортировать из файла") }
        if (importMessage.value.isNotEmpty()) Text(importMessage.value)
    }
}
