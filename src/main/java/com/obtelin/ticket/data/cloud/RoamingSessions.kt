/*
 * Serializable wrapper for a list of RoamingSession entries; a missing list decodes as empty.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class RoamingSessions(
    val sessions: List<RoamingSession> = emptyList()
)
