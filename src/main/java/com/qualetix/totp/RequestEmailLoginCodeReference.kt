package com.qualetix.totp

import kotlin.Result
import kotlin.Unit
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Two-argument reference bound to one view model. The name and descriptor must stay in step with
 * requestEmailLoginCode's parameters.
 */
internal class RequestEmailLoginCodeReference(receiver: AccountsViewModel) :
    FunctionReferenceImpl(
        2,
        receiver,
        AccountsViewModel::class.java,
        "requestEmailLoginCode",
        "requestEmailLoginCode(Ljava/lang/String;Lkotlin/jvm/functions/Function1;)V",
        0,
    ),
    Function2<String, (Result<Unit>) -> Unit, Any?> {
    override fun invoke(
        p1: String,
        p2: (Result<Unit>) -> Unit,
    ) {
        (receiver as AccountsViewModel).requestEmailLoginCode(p1, p2)
    }
}
