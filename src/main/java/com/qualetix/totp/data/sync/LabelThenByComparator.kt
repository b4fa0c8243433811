package com.qualetix.totp.data.sync

import com.qualetix.totp.data.remote.VaultRemoteItem

/**
 * Breaks ties of [previous] by the payload label, treating a missing label as empty.
 */
class LabelThenByComparator<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(
        a: T,
        b: T
    ): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        // T must be VaultRemoteItem or a subtype, or the cast throws. A null payload or label
        // sorts as empty, before any other label.
        val v1 = (a as VaultRemoteItem).payload?.label ?: ""
        val v2 = (b as VaultRemoteItem).payload?.label ?: ""
        return compareValues(v1, v2)
    }
}
