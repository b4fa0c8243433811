/*
 * Wraps a bound reference to AccountsViewModel.keepLocalConflict as a one-argument function value
 * that takes an id.
 */
package com.qualetix.totp

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The arity of 1 matches the single String in the signature string.
 */
internal class KeepLocalConflictReference(receiver: AccountsViewModel) :
    FunctionReferenceImpl(
        1,
        receiver,
        AccountsViewModel::class.java,
        "keepLocalConflict",
        "keepLocalConflict(Ljava/lang/String;)V",
        0,
    ),
    (String) -> Any? {
    override fun invoke(id: String) {
        (receiver as AccountsViewModel).keepLocalConflict(id)
    }
}
