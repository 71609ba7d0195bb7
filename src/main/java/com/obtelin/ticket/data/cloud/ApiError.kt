package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/**
 * Error envelope: `{ "error": "...", "code": "...", "email": "..." }`.
 * Missing fields default to empty strings.
 */
@Serializable
data class ApiError(
    val error: String = "",
    val code: String = "",
    val email: String = "",
)
