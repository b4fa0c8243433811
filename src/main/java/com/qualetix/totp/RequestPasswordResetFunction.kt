/*
 * Exposes the repository's password reset request as a suspend function taking an email.
 */
package com.qualetix.totp

import com.qualetix.totp.data.remote.RemoteSessionRepository

internal class RequestPasswordResetFunction(
    private val receiver: RemoteSessionRepository,
) : suspend (String) -> Unit by { email -> receiver.requestPasswordReset(email) }
