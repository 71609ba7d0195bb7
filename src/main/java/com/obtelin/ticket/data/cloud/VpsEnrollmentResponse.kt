/*
 * Serializable reply whose missing fields decode as an empty enrollCommand and zero
 * expiresInMinutes.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsEnrollmentResponse(
    val enrollCommand: String = "",
    val expiresInMinutes: Int = 0,
)
