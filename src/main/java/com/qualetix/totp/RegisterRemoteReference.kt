/*
 * Wraps a bound reference to AccountsViewModel.registerRemote as a function value that takes an
 * email, a password and a result callback.
 */
package com.qualetix.totp

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RegisterRemoteReference(receiver: AccountsViewModel) :
    FunctionReferenceImpl(
        3,
        receiver,
        AccountsViewModel::class.java,
        "registerRemote",
        "registerRemote(Ljava/lang/String;Ljava/lang/String;Lkotlin/jvm/functions/Function1;)V",
        0,
    ),
    (String, String, (Result<Unit>) -> Unit) -> Any? {
    /**
     * Both parameters are Strings, so swapping the email and the password would still compile.
     */
    override fun invoke(
        email: String,
        password: String,
        onResult: (Result<Unit>) -> Unit,
    ) {
        (receiver as AccountsViewModel).registerRemote(email, password, onResult)
    }
}
