package com.qualetix.totp.data.remote

/**
 * Token pair as the auth endpoints return it.
 */
data class AuthTokens(val accessToken: String, val refreshToken: String)
