/*
 * Gives every row the same null content type; items[index] still throws on a bad index.
 */
package com.qualetix.totp

import com.qualetix.totp.domain.totp.OtpAccount

internal class AccountsItemContentType(
    private val items: List<OtpAccount>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
