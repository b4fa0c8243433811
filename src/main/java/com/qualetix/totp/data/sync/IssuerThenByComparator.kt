package com.qualetix.totp.data.sync

import com.qualetix.totp.data.remote.VaultRemoteItem

/**
 * Breaks ties of [previous] by the payload issuer, treating a missing issuer as empty.
 */
class IssuerThenByComparator<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(
        a: T,
        b: T
    ): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        // T must be VaultRemoteItem or a subtype, or the cast throws. A null payload or issuer
        // sorts as empty, before any other issuer.
        val v1 = (a as VaultRemoteItem).payload?.issuer ?: ""
        val v2 = (b as VaultRemoteItem).payload?.issuer ?: ""
        return compareValues(v1, v2)
    }
}
