package com.qualetix.totp.data.sync

import com.qualetix.totp.data.remote.VaultRemoteItem

/**
 * Breaks ties of [previous] by the payload label, treating a missing label as empty.
 */
class LabelThenByComparator(
    private val previous: Comparator<VaultRemoteItem>
) : Comparator<VaultRemoteItem> {
    override fun compare(
        a: VaultRemoteItem,
        b: VaultRemoteItem
    ): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        // A null payload or label sorts as empty, before any other label.
        val labelA = a.payload?.label ?: ""
        val labelB = b.payload?.label ?: ""
        return compareValues(labelA, labelB)
    }
}
