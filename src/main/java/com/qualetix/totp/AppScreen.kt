/*
 * Lists the ten screens the app can show, one enum value each.
 */
package com.qualetix.totp

internal enum class AppScreen {
    Accounts,
    AddManual,
    ScanQr,
    EditAccount,
    Settings,
    Backup,
    Sync,
    Conflicts,
    SetPin,
    Guides,
}
