package com.qualetix.totp.data.remote

/**
 * Signed-in tokens held in memory; RemoteSessionRepository keeps them encrypted on disk.
 */
data class RemoteSession(val accessToken: String, val refreshToken: String)
