/*
 * Carries a statusCode with the message; callers can catch it as IllegalStateException.
 */
package com.obtelin.ticket.data.cloud

class VpsHttpException(
    val statusCode: Int,
    message: String,
) : IllegalStateException(message)
