/*
 * Wraps a bound reference to AccountsViewModel.confirmEmailLoginCode as a function value that
 * takes an email, a code and a result callback.
 */
package com.qualetix.totp

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The arity of 3 and the signature string must match the target method's three parameters.
 */
internal class ConfirmEmailLoginCodeReference(receiver: AccountsViewModel) :
    FunctionReferenceImpl(
        3,
        receiver,
        AccountsViewModel::class.java,
        "confirmEmailLoginCode",
        "confirmEmailLoginCode(Ljava/lang/String;Ljava/lang/String;Lkotlin/jvm/functions/Function1;)V",
        0,
    ),
    (String, String, (Result<Unit>) -> Unit) -> Any? {
    override fun invoke(
        email: String,
        code: String,
        onResult: (Result<Unit>) -> Unit,
    ) {
        (receiver as AccountsViewModel).confirmEmailLoginCode(email, code, onResult)
    }
}
