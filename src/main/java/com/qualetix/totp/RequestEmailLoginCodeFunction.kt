/*
 * Exposes the repository's login-code request as a suspend function taking an email.
 */
package com.qualetix.totp

import com.qualetix.totp.data.remote.RemoteSessionRepository

internal class RequestEmailLoginCodeFunction(
    private val receiver: RemoteSessionRepository,
) : suspend (String) -> Unit by { email -> receiver.requestEmailLoginCode(email) }
