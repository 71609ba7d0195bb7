/*
 * Serializable record of four strings; no defaults, so decoding fails if any is missing.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val email: String,
    val password: String,
    val displayName: String,
    val device: String,
)
