/*
 * Adapts a Boolean callback so each value goes straight to
 * AccountsViewModel.setPreventScreenshots.
 */
package com.qualetix.totp

internal class PreventScreenshotsSetter(private val viewModel: AccountsViewModel) :
    (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.setPreventScreenshots(value)
    }
}
