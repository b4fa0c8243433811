/*
 * Exposes the repository's email verification request as a suspend function taking an email.
 */
package com.qualetix.totp

import com.qualetix.totp.data.remote.RemoteSessionRepository

internal class RequestEmailVerificationFunction(
    private val receiver: RemoteSessionRepository,
) : suspend (String) -> Unit by { email -> receiver.requestEmailVerification(email) }
