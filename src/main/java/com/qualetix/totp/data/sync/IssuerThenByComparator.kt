package com.qualetix.totp.data.sync

import com.qualetix.totp.data.remote.VaultRemoteItem

/**
 * Breaks ties of [previous] by the payload issuer, treating a missing issuer as empty.
 */
class IssuerThenByComparator(
    private val previous: Comparator<VaultRemoteItem>
) : Comparator<VaultRemoteItem> {
    override fun compare(
        a: VaultRemoteItem,
        b: VaultRemoteItem
    ): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        // A null payload or issuer sorts as empty, before any other issuer.
        val issuerA = a.payload?.issuer ?: ""
        val issuerB = b.payload?.issuer ?: ""
        return compareValues(issuerA, issuerB)
    }
}
