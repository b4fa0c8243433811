package com.qualetix.totp

import kotlin.Result
import kotlin.Unit
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound to one view model. Arity 2 and the descriptor must match requestPasswordReset if it is
 * renamed or retyped.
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
    Function2<String, (Result<Unit>) -> Unit, Any?> {
    override fun invoke(
        p1: String,
        p2: (Result<Unit>) -> Unit,
    ) {
        (receiver as AccountsViewModel).requestPasswordReset(p1, p2)
    }
}
