/*
 * Keeps one password in a private SharedPreferences file, encrypted through SecretCryptoManager,
 * with the ciphertext and IV stored as two separate Base64 strings. savePassword encrypts and
 * writes both keys in one edit, getPassword reads both back and hands them to the crypto manager
 * to decrypt, and clear removes both keys together.
 */
package com.qualetix.totp.data.sync

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.qualetix.totp.data.crypto.EncryptedValue
import com.qualetix.totp.data.crypto.SecretCryptoManager

class VaultPasswordRepository(
    context: Context,
    private val cryptoManager: SecretCryptoManager
) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun getPassword(): String? {
        // Returns null when nothing was saved; the IV key is read only after the ciphertext key is
        // found.
        val encodedCiphertext = preferences.getString(KEY_CIPHERTEXT, null) ?: return null
        val ciphertext = decodeBase64(encodedCiphertext)
        val encodedIv = preferences.getString(KEY_IV, null) ?: return null
        val iv = decodeBase64(encodedIv)
        return cryptoManager.decrypt(
            EncryptedValue(
                ciphertext = ciphertext,
                iv = iv
            )
        )
    }

    fun savePassword(password: String) {
        val encrypted = cryptoManager.encrypt(password)
        preferences.edit()
            .putString(KEY_CIPHERTEXT, encodeBase64(encrypted.ciphertext))
            .putString(KEY_IV, encodeBase64(encrypted.iv))
            .apply()
    }

    fun clear() {
        preferences.edit()
            .remove(KEY_CIPHERTEXT)
            .remove(KEY_IV)
            .apply()
    }

    /**
     * NO_WRAP keeps the encoded value on one line, and decodeBase64 uses the same flag so the two
     * match.
     */
    private fun encodeBase64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun decodeBase64(value: String): ByteArray = Base64.decode(value, Base64.NO_WRAP)

    private companion object {
        const val PREFERENCES_NAME = "vault_password"
        const val KEY_CIPHERTEXT = "ciphertext"
        const val KEY_IV = "iv"
    }
}
