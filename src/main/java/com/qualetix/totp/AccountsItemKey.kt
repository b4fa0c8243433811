/*
 * Builds a lazy-list key from an index by passing it together with items[index] to key.
 */
package com.qualetix.totp

import com.qualetix.totp.domain.totp.OtpAccount

internal class AccountsItemKey(
    private val key: (index: Int, item: OtpAccount) -> Any,
    private val items: List<OtpAccount>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
