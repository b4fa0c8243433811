/*
 * Runs a backup round trip through the real screens. Two accounts are exported with a password to
 * a temporary file, deleted and imported back. Each document picker is answered through
 * Robolectric's shadow activity with the file's Uri. A wrong import password must leave the list
 * empty and show the message EncryptedBackupManager gives. The right one must restore accounts
 * whose codes match the originals.
 */
package com.qualetix.totp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.qualetix.totp.domain.backup.EncryptedBackupManager
import com.qualetix.totp.domain.totp.OtpAccountDraft
import com.qualetix.totp.domain.totp.OtpAlgorithm
import com.qualetix.totp.domain.totp.TotpGenerator
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class BackupScreenTest : AppTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = compose.activity.application as TotpApplication

    /**
     * A 10 s wait, twice the helper's default, for steps that encrypt, write or read a file.
     */
    private fun waitFor(text: String) = compose.waitForText(text, 10_000)

    // Codes at a fixed instant, so equal lists mean the same secrets and OTP parameters.
    private fun codes() = runBlocking { app.repository.observeAccounts().first() }.map {
        it.label to TotpGenerator().generate(it.secretBase32, 59_000, it.periodSeconds, it.digits, it.algorithm)
    }

    // Answers the document picker the button started with a file:// Uri of the given file.
    private fun pickFile(button: String, action: String, file: File) {
        compose.onNodeWithText(button).performClick()
        val shadow = shadowOf(compose.activity)
        // Waits for idle before each look, because the picker intent starts only after the click
        // has been processed.
        compose.waitUntil(10_000) { compose.waitForIdle(); shadow.peekNextStartedActivity() != null }
        val request = shadow.nextStartedActivity
        assertEquals(action, request.action)
        // RESULT_OK with the file's Uri as the intent data, which the picker's result callback
        // reads.
        shadow.receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun exportedBackupImportsWithItsPasswordOnly() {
        runBlocking {
            app.repository.addAccount(OtpAccountDraft("GitHub", "octocat", "JBSWY3DPEHPK3PXP"))
            // The second account has no issuer and uses SHA256, 8 digits and 60 s, so the
            // comparison covers those settings too.
            app.repository.addAccount(OtpAccountDraft(null, "alice", "GEZDGNBVGY3TQOJQ", OtpAlgorithm.SHA256, 8, 60))
        }
        waitFor("alice")
        val before = codes()
        val file = File.createTempFile("backup", ".txt")
        // A file:// write goes through Robolectric's ParcelFileDescriptor, which needs java.io opened to
        // reflection on Java 17, so the resolver is handed the file's stream; reads open file:// directly.
        shadowOf(app.contentResolver).registerOutputStreamSupplier(Uri.fromFile(file)) { FileOutputStream(file) }
        compose.onNodeWithText("Настройки").performClick()
        compose.onNodeWithText("Резервная копия").performClick()
        compose.onNodeWithText("Пароль резервной копии").performTextInput("backup-pass")
        pickFile("Сохранить резервную копию", Intent.ACTION_CREATE_DOCUMENT, file)
        waitFor("Резервная копия сохранена.")

        // Emptied straight in the repository, so the import has to bring both accounts back.
        runBlocking { app.repository.deleteAllAccounts() }
        compose.onNodeWithText("Пароль для импорта").performTextInput("wrong-pass")
        pickFile("Импортировать из файла", Intent.ACTION_OPEN_DOCUMENT, file)
        // The expected text is whatever EncryptedBackupManager's own import throws for this file
        // and password, so the test follows its wording.
        waitFor(runCatching { EncryptedBackupManager().import(file.readText(), "wrong-pass") }.exceptionOrNull()!!.message!!)
        // A failed import must add nothing.
        assertEquals(emptyList<Any>(), codes())

        compose.onNodeWithText("Пароль для импорта").performTextReplacement("backup-pass")
        pickFile("Импортировать из файла", Intent.ACTION_OPEN_DOCUMENT, file)
        waitFor("Импортировано аккаунтов: 2.")
        // Compared as sets, so the order after import does not matter.
        assertEquals(before.toSet(), codes().toSet())
    }
}
