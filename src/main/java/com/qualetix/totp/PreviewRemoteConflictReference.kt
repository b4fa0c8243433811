/*
 * Wraps a bound reference to AccountsViewModel.previewRemoteConflict as a function value that
 * takes an id, a vault password and a callback that receives an OtpAccountDraft result.
 */
package com.qualetix.totp

import com.qualetix.totp.domain.totp.OtpAccountDraft
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PreviewRemoteConflictReference(receiver: AccountsViewModel) :
    FunctionReferenceImpl(
        3,
        receiver,
        AccountsViewModel::class.java,
        "previewRemoteConflict",
        "previewRemoteConflict(Ljava/lang/String;Ljava/lang/String;Lkotlin/jvm/functions/Function1;)V",
        0,
    ),
    (String, String, (Result<OtpAccountDraft>) -> Unit) -> Any? {
    /**
     * The callback's generic type is erased, so the signature string names only Function1.
     */
    override fun invoke(
        id: String,
        vaultPassword: String,
        onResult: (Result<OtpAccountDraft>) -> Unit,
    ) {
        (receiver as AccountsViewModel).previewRemoteConflict(id, vaultPassword, onResult)
    }
}
