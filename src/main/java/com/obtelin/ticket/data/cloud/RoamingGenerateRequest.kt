/*
 * Serializable request carrying count, prefix, length and profile; samePassword is true unless the
 * caller passes a value.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class RoamingGenerateRequest(
    val count: Int,
    val prefix: String,
    val length: Int,
    val samePassword: Boolean = true,
    val profile: RoamingProfile,
)
