/*
 * Serializable request body pairing an email address with a code and device string.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VerifyEmailRequest(
    val email: String,
    val code: String,
    val device: String
)
