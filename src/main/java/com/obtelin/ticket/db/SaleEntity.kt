/*
 * One ticket sale, tied to a router; operatorId may be null.
 */
package com.obtelin.ticket.db

data class SaleEntity(
    val id: String,
    val ticketId: String,
    val planName: String,
    val amount: Double,
    val soldAtEpochMs: Long,
    val operatorId: String?,
    val routerId: String
)
