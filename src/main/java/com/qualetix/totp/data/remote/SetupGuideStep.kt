/*
 * One guide step: title, body text and an optional screenshot URL, null if none.
 */
package com.qualetix.totp.data.remote

data class SetupGuideStep(
    val title: String,
    val text: String,
    val screenshotUrl: String?,
)
