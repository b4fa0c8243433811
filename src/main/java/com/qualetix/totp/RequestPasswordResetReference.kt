/*
 * Wraps a bound reference to AccountsViewModel.requestPasswordReset as a two-argument function
 * value that takes an email and a result callback.
 */
package com.qualetix.totp

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * It is internal, unlike ReorderAccountsReference, so other files in the module can create it.
 */
internal class RequestPasswordResetReference(receiver: AccountsViewModel) :
    FunctionReferenceImpl(
        2,
        receiver,
        AccountsViewModel::class.java,
        "requestPasswordReset",
        "requestPasswordReset(Ljava/lang/String;Lkotlin/jvm/functions/Function1;)V",
        0,
    ),
    (String, (Result<Unit>) -> Unit) -> Any? {
    override fun invoke(
        email: String,
        onResult: (Result<Unit>) -> Unit,
    ) {
        (receiver as AccountsViewModel).requestPasswordReset(email, onResult)
    }
}
