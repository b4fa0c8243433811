/*
 * Wraps a bound reference to AccountsViewModel.confirmEmailVerificationCode as a function value
 * that takes an email, a code and a result callback.
 */
package com.qualetix.totp

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ConfirmEmailVerificationCodeReference(receiver: AccountsViewModel) :
    FunctionReferenceImpl(
        3,
        receiver,
        AccountsViewModel::class.java,
        "confirmEmailVerificationCode",
        "confirmEmailVerificationCode(Ljava/lang/String;Ljava/lang/String;Lkotlin/jvm/functions/Function1;)V",
        0,
    ),
    (String, String, (Result<Unit>) -> Unit) -> Any? {
    /**
     * invoke itself returns Unit, so the result reaches the caller through onResult.
     */
    override fun invoke(
        email: String,
        code: String,
        onResult: (Result<Unit>) -> Unit,
    ) {
        (receiver as AccountsViewModel).confirmEmailVerificationCode(email, code, onResult)
    }
}
