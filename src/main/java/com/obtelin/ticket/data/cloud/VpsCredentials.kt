/*
 * Serializable holder for a username, password and access value.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/**
 * Default values let decoding succeed when a field is absent.
 */
@Serializable
data class VpsCredentials(
    val username: String = "",
    val password: String = "",
    val access: String = ""
)
