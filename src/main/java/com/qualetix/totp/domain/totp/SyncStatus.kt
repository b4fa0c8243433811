/*
 * Six named sync states, declared without properties or transition logic.
 */
package com.qualetix.totp.domain.totp

enum class SyncStatus {
    LOCAL_ONLY,
    PENDING_CREATE,
    PENDING_UPDATE,
    PENDING_DELETE,
    SYNCED,
    CONFLICT,
}
