/*
 * Serializable enum of four character modes, with no behavior attached.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

@Serializable
enum class TicketCharMode { NUMBERS, LOWER, UPPER, MIXED }
