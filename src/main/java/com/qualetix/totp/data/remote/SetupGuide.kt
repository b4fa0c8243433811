/*
 * Guide record of descriptive text fields plus an ordered list of SetupGuideStep entries.
 */
package com.qualetix.totp.data.remote

data class SetupGuide(
    val id: String,
    val title: String,
    val serviceName: String,
    val brandKey: String,
    val section: String,
    val summary: String,
    val sourceUrl: String,
    val steps: List<SetupGuideStep>,
)
