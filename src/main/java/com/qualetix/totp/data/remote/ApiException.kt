/*
 * Exception that carries a numeric status code alongside its message text.
 */
package com.qualetix.totp.data.remote

class ApiException(val statusCode: Int, message: String) : Exception(message)
