/*
 * Builds a version 1 database by hand with raw SQLite, then opens it through the app's repository
 * and checks that every migration up to version 6 runs without losing rows. The secret is
 * encrypted with the app's SecretCryptoManager, so the migrated rows must still decrypt to the
 * original Base32 value.
 */
package com.qualetix.totp

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.qualetix.totp.data.crypto.SecretCryptoManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DatabaseMigrationTest : AppTest() {
    @Test
    fun versionOneDatabaseMigratesToSixAndKeepsItsRows() {
        val app = ApplicationProvider.getApplicationContext<TotpApplication>()
        // The ciphertext and the IV go into separate columns, as the version 1 schema below
        // requires.
        val secret = SecretCryptoManager().encrypt("JBFHX9CSUMMI2IFV")
        // The parent directory is created first because the database path may not exist yet in a
        // fresh test app.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("totp.db").apply { parentFile?.mkdirs() }, null).use { db ->
            db.execSQL(
                "CREATE TABLE otp_accounts (id TEXT NOT NULL, issuer TEXT, label TEXT NOT NULL, " +
                    "secret_ciphertext BLOB NOT NULL, secret_iv BLOB NOT NULL, algorithm TEXT NOT NULL, " +
                    "digits INTEGER NOT NULL, period_seconds INTEGER NOT NULL, created_at_millis INTEGER NOT NULL, " +
                    "updated_at_millis INTEGER NOT NULL, PRIMARY KEY(id))",
            )
            // Creation times of 1000 and 2000 differ, so the order they produce after migration
            // can be checked.
            listOf("a" to 1_000L, "b" to 2_000L).forEach { (id, created) ->
                db.insert("otp_accounts", null, ContentValues().apply {
                    put("id", id); put("issuer", "Issuer $id"); put("label", "label $id")
                    put("secret_ciphertext", secret.ciphertext); put("secret_iv", secret.iv)
                    put("algorithm", "SHA1"); put("digits", 6); put("period_seconds", 30)
                    put("created_at_millis", created); put("updated_at_millis", created)
                })
            }
            // SQLite keeps this as user_version, the number the app's database layer reads to
            // decide which migrations to run on first open.
            db.version = 1
        }

        // This first observation opens the database and so runs the migrations.
        val accounts = runBlocking { app.repository.observeAccounts().first() }

        // Migration 4→5 copies created_at into sort_order, which orders the list.
        assertEquals(listOf("a", "b"), accounts.map { it.id })
        // The first row decrypts to the secret that was encrypted above.
        assertEquals("JBFHX9CSUMMI2IFV", accounts[0].secretBase32)
        assertEquals(listOf(1_000L, 2_000L), accounts.map { it.sortOrder })
        // Rows from version 1 carry no lock flag and come back unlocked.
        assertEquals(false, accounts[0].proLocked)
    }
}
