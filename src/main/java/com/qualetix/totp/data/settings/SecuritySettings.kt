/*
 * Immutable snapshot of security preferences; by default screenshots are allowed, clipboard
 * clearing is on, and lock, PIN and biometrics are off.
 */
package com.qualetix.totp.data.settings

data class SecuritySettings(
    val preventScreenshots: Boolean = false,
    val clearClipboard: Boolean = true,
    val appLockEnabled: Boolean = false,
    val hasPin: Boolean = false,
    val biometricUnlockEnabled: Boolean = false,
)
