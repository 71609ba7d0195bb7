/*
 * Serializable enum of four ticket states; no transitions are enforced here.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

@Serializable
enum class TicketStatus { ACTIVE, USED, EXPIRED, INVALIDATED }
