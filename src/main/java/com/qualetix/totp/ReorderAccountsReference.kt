/*
 * Wraps a bound reference to AccountsViewModel.reorderAccounts as a function value that takes the
 * account ids in their new order.
 */
package com.qualetix.totp

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Private, so this class is visible only within this file.
 */
private class ReorderAccountsReference(receiver: AccountsViewModel) :
    FunctionReferenceImpl(
        1,
        receiver,
        AccountsViewModel::class.java,
        "reorderAccounts",
        "reorderAccounts(Ljava/util/List;)V",
        0,
    ),
    (List<String>) -> Any? {
    override fun invoke(orderedIds: List<String>) {
        (receiver as AccountsViewModel).reorderAccounts(orderedIds)
    }
}
