/*
 * One hotspot ticket typed by hand: credentials, the router profile it uses, its activation limit
 * as typed, and an optional comment.
 */
package com.obtelin.ticket.domain.model

data class TicketRequest(
    val username: String,
    val password: String,
    val profileName: String,
    val activationLimit: String,
    val comment: String?,
)
