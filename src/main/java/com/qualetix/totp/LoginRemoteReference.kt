/*
 * Wraps a bound reference to AccountsViewModel.loginRemote as a function value that takes an
 * email, a password and a result callback.
 */
package com.qualetix.totp

import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoginRemoteReference(receiver: AccountsViewModel) :
    FunctionReferenceImpl(
        3,
        receiver,
        AccountsViewModel::class.java,
        "loginRemote",
        "loginRemote(Ljava/lang/String;Ljava/lang/String;Lkotlin/jvm/functions/Function1;)V",
        0,
    ),
    (String, String, (Result<Unit>) -> Unit) -> Any? {
    /**
     * The password is forwarded as is, and this class does not keep it.
     */
    override fun invoke(
        email: String,
        password: String,
        onResult: (Result<Unit>) -> Unit,
    ) {
        (receiver as AccountsViewModel).loginRemote(email, password, onResult)
    }
}
