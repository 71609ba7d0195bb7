/*
 * Immutable record of one router session observed for a username, with sighting times, uptime text
 * and byte counters.
 */
package com.obtelin.ticket.db

data class SessionObservation(
    val id: String,
    val routerId: String,
    val sessionId: String,
    val username: String,
    val address: String,
    val firstSeen: Long,
    val lastSeen: Long,
    val ended: Long,
    val uptime: String,
    val bytesIn: Long,
    val bytesOut: Long,
)
