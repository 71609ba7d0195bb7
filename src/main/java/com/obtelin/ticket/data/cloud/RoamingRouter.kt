/*
 * Serializable router status giving its id, name, and online and roaming flags.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class RoamingRouter(
    val id: Int = 0,
    val name: String = "",
    val online: Boolean = false,
    val roaming: Boolean = false,
)
