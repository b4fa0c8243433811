/*
 * Wraps a bound reference to AccountsViewModel.dismissConflict as a one-argument function value
 * that takes an id.
 */
package com.qualetix.totp

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DismissConflictReference(receiver: AccountsViewModel) :
    FunctionReferenceImpl(
        1,
        receiver,
        AccountsViewModel::class.java,
        "dismissConflict",
        "dismissConflict(Ljava/lang/String;)V",
        0,
    ),
    (String) -> Any? {
    /**
     * Returns Unit, which fits the declared Any? result.
     */
    override fun invoke(id: String) {
        (receiver as AccountsViewModel).dismissConflict(id)
    }
}
