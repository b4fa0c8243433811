package com.qualetix.totp

import kotlin.Result
import kotlin.Unit
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 3 must equal invoke's parameter count. The name and descriptor must match
 * confirmEmailVerificationCode exactly, callback parameter included.
 */
internal class ConfirmEmailVerificationCodeReference(receiver: AccountsViewModel) :
    FunctionReferenceImpl(
        3,
        receiver,
        AccountsViewModel::class.java,
        "confirmEmailVerificationCode",
        "confirmEmailVerificationCode(Ljava/lang/String;Ljava/lang/String;Lkotlin/jvm/functions/Function1;)V",
        0,
    ),
    Function3<String, String, (Result<Unit>) -> Unit, Any?> {
    override fun invoke(
        p1: String,
        p2: String,
        p3: (Result<Unit>) -> Unit,
    ) {
        (receiver as AccountsViewModel).confirmEmailVerificationCode(p1, p2, p3)
    }
}
