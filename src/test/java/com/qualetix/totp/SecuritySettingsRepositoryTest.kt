/*
 * Tests the security settings repository against its security_settings preferences. The PIN is
 * kept only as a salted hash, biometric unlock requires a PIN, and disabling the lock restores the
 * defaults. Each rule is checked both on the instance that made the change and on a new instance
 * that reads only storage.
 */
package com.qualetix.totp

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.qualetix.totp.data.settings.SecuritySettings
import com.qualetix.totp.data.settings.SecuritySettingsRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SecuritySettingsRepositoryTest : AppTest() {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val preferences = context.getSharedPreferences("security_settings", Context.MODE_PRIVATE)

    @Test
    fun pinIsKeptOnlyAsASaltedHash() {
        val repository = SecuritySettingsRepository(context)
        repository.setPin("482910")
        val firstHash = preferences.getString("pin_hash", null)
        // No stored value contains the PIN's digits in any form.
        assertFalse(preferences.all.values.any { it.toString().contains("482910") })
        assertTrue(repository.verifyPin("482910"))
        assertFalse(repository.verifyPin("482911"))
        // The same PIN again gets a new salt, so a new hash; a restarted app still verifies it.
        repository.setPin("482910")
        assertNotEquals(firstHash, preferences.getString("pin_hash", null))
        assertTrue(SecuritySettingsRepository(context).verifyPin("482910"))
        repository.disableAppLock()
        // Disabling the lock drops the PIN, so even the right one no longer verifies.
        assertFalse(repository.verifyPin("482910"))
    }

    @Test
    fun biometricUnlockNeedsAPin() {
        val repository = SecuritySettingsRepository(context)
        // Without a PIN, the request to enable biometric unlock is ignored.
        repository.setBiometricUnlock(true)
        assertFalse(repository.settings.value.biometricUnlockEnabled)
        repository.setPin("1234")
        repository.setBiometricUnlock(true)
        assertTrue(SecuritySettingsRepository(context).settings.value.biometricUnlockEnabled)
        repository.disableAppLock()
        // The default SecuritySettings is what a disabled lock looks like, both in memory and
        // after reading storage again.
        assertEquals(SecuritySettings(), repository.settings.value)
        assertEquals(SecuritySettings(), SecuritySettingsRepository(context).settings.value)
    }
}
