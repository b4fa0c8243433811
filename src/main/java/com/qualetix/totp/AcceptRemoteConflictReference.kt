/*
 * Wraps a bound reference to AccountsViewModel.acceptRemoteConflict as a function value that takes
 * an id, a vault password and a result callback.
 */
package com.qualetix.totp

import kotlin.jvm.internal.FunctionReferenceImpl

internal class AcceptRemoteConflictReference(receiver: AccountsViewModel) :
    FunctionReferenceImpl(
        3,
        receiver,
        AccountsViewModel::class.java,
        "acceptRemoteConflict",
        "acceptRemoteConflict(Ljava/lang/String;Ljava/lang/String;Lkotlin/jvm/functions/Function1;)V",
        0,
    ),
    (String, String, (Result<Unit>) -> Unit) -> Any? {
    /**
     * Casting the bound receiver never fails, because the constructor accepts only an
     * AccountsViewModel.
     */
    override fun invoke(
        id: String,
        vaultPassword: String,
        onResult: (Result<Unit>) -> Unit,
    ) {
        (receiver as AccountsViewModel).acceptRemoteConflict(id, vaultPassword, onResult)
    }
}
