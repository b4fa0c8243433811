/*
 * Adapts a Boolean callback so each value goes straight to AccountsViewModel.setBiometricUnlock.
 */
package com.qualetix.totp

internal class BiometricUnlockSetter(private val viewModel: AccountsViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.setBiometricUnlock(value)
    }
}
