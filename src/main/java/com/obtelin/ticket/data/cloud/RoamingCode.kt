/*
 * Serializable code and password pair; both have defaults, so decoding tolerates absent fields.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class RoamingCode(
    val code: String = "",
    val password: String = "",
)
