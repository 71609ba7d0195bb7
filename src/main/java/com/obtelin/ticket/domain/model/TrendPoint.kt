/*
 * Serializable data class pairing a text label with a double value.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class TrendPoint(
    val label: String,
    val value: Double,
)
