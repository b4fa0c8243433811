package com.qualetix.totp

import kotlin.Result
import kotlin.Unit
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 3 must equal invoke's parameter count. The signature string must match
 * confirmEmailLoginCode exactly, including the Function1 callback type.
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
    Function3<String, String, (Result<Unit>) -> Unit, Any?> {
    override fun invoke(
        p1: String,
        p2: String,
        p3: (Result<Unit>) -> Unit,
    ) {
        (receiver as AccountsViewModel).confirmEmailLoginCode(p1, p2, p3)
    }
}
