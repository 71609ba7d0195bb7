package com.obtelin.ticket.auth

/** Typed Google sign-in failure carrying a user-facing (French) message. */
class GoogleAuthException(
    val error: GoogleAuthError,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
