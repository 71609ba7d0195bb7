/*
 * Serializable record of one roaming session: code, router, client MAC and IP, byte count, live
 * flag, and timestamps that stay null when absent.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class RoamingSession(
    val code: String = "",
    val routerId: Int = 0,
    val routerName: String = "",
    val mac: String = "",
    val ip: String = "",
    val bytes: Long = 0,
    val live: Boolean = false,
    val startedAt: String? = null,
    val updatedAt: String? = null
)
