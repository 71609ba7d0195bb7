/*
 * Categories of Google sign-in failure, carried by GoogleAuthException next to its message and
 * chosen by toGoogleAuthException.
 */
package com.obtelin.ticket.auth

enum class GoogleAuthError {
    /** User dismissed the account picker. */
    CANCELLED,
    /** No Google account available / not picked. */
    NO_ACCOUNT,
    /** App not registered on the Google side or Google Play services unavailable. */
    MISCONFIGURED,
    /** Offline or Google unreachable. */
    NETWORK,
    UNSUPPORTED,
    UNKNOWN,
}
