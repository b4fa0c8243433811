/*
 * Wraps a bound reference to AccountsViewModel.requestEmailVerification as a two-argument function
 * value that takes an email and a result callback.
 */
package com.qualetix.totp

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RequestEmailVerificationReference(receiver: AccountsViewModel) :
    FunctionReferenceImpl(
        2,
        receiver,
        AccountsViewModel::class.java,
        "requestEmailVerification",
        "requestEmailVerification(Ljava/lang/String;Lkotlin/jvm/functions/Function1;)V",
        0,
    ),
    (String, (Result<Unit>) -> Unit) -> Any? {
    /**
     * The email is forwarded unchanged, and the outcome arrives through onResult.
     */
    override fun invoke(
        email: String,
        onResult: (Result<Unit>) -> Unit,
    ) {
        (receiver as AccountsViewModel).requestEmailVerification(email, onResult)
    }
}
