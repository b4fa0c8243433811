/*
 * Adapts the repository's login into a two-string suspend function returning a session.
 */
package com.qualetix.totp

import com.qualetix.totp.data.remote.RemoteSession
import com.qualetix.totp.data.remote.RemoteSessionRepository

internal fun loginRemote(repository: RemoteSessionRepository): suspend (
String, String
) -> RemoteSession = repository::login
