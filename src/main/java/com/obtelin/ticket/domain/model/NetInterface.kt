/*
 * Describes a network interface as a serializable value; only name must be supplied.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class NetInterface(
    val name: String,
    val type: String = "",
    val running: Boolean = false,
    val disabled: Boolean = false,
)
