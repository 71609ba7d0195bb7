/*
 * One report line giving tickets sold and revenue per plan, optionally per operator.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class SalesReportRow(
    val planName: String,
    val ticketCount: Int,
    val revenue: Double,
    val operatorId: String? = null,
)
