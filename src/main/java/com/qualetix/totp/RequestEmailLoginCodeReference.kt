/*
 * Wraps a bound reference to AccountsViewModel.requestEmailLoginCode as a two-argument function
 * value that takes an email and a result callback.
 */
package com.qualetix.totp

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RequestEmailLoginCodeReference(receiver: AccountsViewModel) :
    FunctionReferenceImpl(
        2,
        receiver,
        AccountsViewModel::class.java,
        "requestEmailLoginCode",
        "requestEmailLoginCode(Ljava/lang/String;Lkotlin/jvm/functions/Function1;)V",
        0,
    ),
    (String, (Result<Unit>) -> Unit) -> Any? {
    /**
     * The arity of 2 matches the email and callback parameters in the signature string.
     */
    override fun invoke(
        email: String,
        onResult: (Result<Unit>) -> Unit,
    ) {
        (receiver as AccountsViewModel).requestEmailLoginCode(email, onResult)
    }
}
