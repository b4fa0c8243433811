/*
 * Keeps security settings in private SharedPreferences and mirrors them in a StateFlow that each
 * setter updates right after its write. The flow starts from readSettings, where a stored PIN hash
 * is required for app lock and biometric unlock to read as enabled. setPin stores a fresh salt and
 * PBKDF2 hash and turns the lock on. verifyPin recomputes the hash with the stored salt.
 * disableAppLock removes both and clears the dependent flags.
 */
package com.qualetix.totp.data.settings

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SecuritySettingsRepository(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    /**
     * Seeded from disk at construction, which works because preferences is declared and assigned
     * first.
     */
    private val mutableSettings = MutableStateFlow(readSettings())
    val settings: StateFlow<SecuritySettings> = mutableSettings.asStateFlow()

    fun setPreventScreenshots(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_PREVENT_SCREENSHOTS, enabled).apply()
        mutableSettings.update { it.copy(preventScreenshots = enabled) }
    }

    fun setClearClipboard(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_CLEAR_CLIPBOARD, enabled).apply()
        mutableSettings.update { it.copy(clearClipboard = enabled) }
    }

    fun setBiometricUnlock(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_BIOMETRIC_UNLOCK_ENABLED, enabled).apply()
        // The raw flag is saved as given, but the flow shows it enabled only while a PIN exists.
        // readSettings applies the same rule on the next load.
        mutableSettings.update { it.copy(biometricUnlockEnabled = enabled && it.hasPin) }
    }

    fun setPin(pin: String) {
        // A new 16-byte salt is drawn on each call, so setting the same PIN twice stores different
        // hashes.
        val salt = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }
        val hash = hashPin(pin = pin, salt = salt)
        // apply() writes to disk in the background, so the flow update below does not wait for the
        // write to finish.
        preferences.edit()
            .putBoolean(KEY_APP_LOCK_ENABLED, true)
            .putString(KEY_PIN_SALT, salt.encodeToBase64())
            .putString(KEY_PIN_HASH, hash.encodeToBase64())
            .apply()
        mutableSettings.update { it.copy(appLockEnabled = true, hasPin = true) }
    }

    fun verifyPin(pin: String): Boolean {
        // A missing salt or hash means no PIN is set, so every input is rejected.
        val saltValue = preferences.getString(KEY_PIN_SALT, null) ?: return false
        val salt = saltValue.decodeBase64()
        val hashValue = preferences.getString(KEY_PIN_HASH, null) ?: return false
        val expected = hashValue.decodeBase64()
        // MessageDigest.isEqual compares the full arrays instead of stopping at the first
        // differing byte.
        return MessageDigest.isEqual(expected, hashPin(pin = pin, salt = salt))
    }

    fun disableAppLock() {
        preferences.edit()
            .putBoolean(KEY_APP_LOCK_ENABLED, false)
            .remove(KEY_PIN_SALT)
            .remove(KEY_PIN_HASH)
            .putBoolean(KEY_BIOMETRIC_UNLOCK_ENABLED, false)
            .apply()
        mutableSettings.update {
            it.copy(
                appLockEnabled = false,
                hasPin = false,
                biometricUnlockEnabled = false,
            )
        }
    }

    private fun readSettings(): SecuritySettings {
        // Presence of the hash decides everything: a stored lock or biometric flag without a hash
        // reads as false.
        val hasPin = preferences.contains(KEY_PIN_HASH)
        return SecuritySettings(
            preventScreenshots = preferences.getBoolean(KEY_PREVENT_SCREENSHOTS, false),
            clearClipboard = preferences.getBoolean(KEY_CLEAR_CLIPBOARD, true),
            appLockEnabled = preferences.getBoolean(KEY_APP_LOCK_ENABLED, false) && hasPin,
            hasPin = hasPin,
            biometricUnlockEnabled = preferences.getBoolean(KEY_BIOMETRIC_UNLOCK_ENABLED, false) && hasPin,
        )
    }

    private fun hashPin(pin: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(
            pin.toCharArray(),
            salt,
            PBKDF2_ITERATIONS,
            HASH_BITS,
        )
        // Returns HASH_BITS / 8 = 32 bytes from 120,000 iterations of PBKDF2 with HMAC-SHA256.
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    }

    /**
     * NO_WRAP keeps stored strings free of line breaks, and decodeBase64 reads them back with the
     * same flag.
     */
    private fun ByteArray.encodeToBase64(): String = Base64.encodeToString(this, Base64.NO_WRAP)

    private fun String.decodeBase64(): ByteArray =
        Base64.decode(this, Base64.NO_WRAP)

    private companion object {
        const val PREFERENCES_NAME = "security_settings"
        const val KEY_PREVENT_SCREENSHOTS = "prevent_screenshots"
        const val KEY_CLEAR_CLIPBOARD = "clear_clipboard"
        const val KEY_APP_LOCK_ENABLED = "app_lock_enabled"
        const val KEY_PIN_SALT = "pin_salt"
        const val KEY_PIN_HASH = "pin_hash"
        const val KEY_BIOMETRIC_UNLOCK_ENABLED = "biometric_unlock_enabled"
        const val SALT_BYTES = 16
        const val HASH_BITS = 256
        const val PBKDF2_ITERATIONS = 120_000
    }
}
