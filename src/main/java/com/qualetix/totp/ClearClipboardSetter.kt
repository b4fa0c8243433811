/*
 * Adapts a Boolean callback so each value goes straight to AccountsViewModel.setClearClipboard.
 */
package com.qualetix.totp

internal class ClearClipboardSetter(private val viewModel: AccountsViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.setClearClipboard(value)
    }
}
