/*
 * Immutable record of a ticket's login credentials, plan, status, prices and router; as a data
 * class, it compares and copies by field values.
 */
package com.obtelin.ticket.db

data class TicketEntity(
    val id: String,
    val planId: String,
    val planName: String,
    val username: String,
    val password: String,
    val credentialType: String,
    val status: String,
    val createdAtEpochMs: Long,
    val expiresAtEpochMs: Long?,
    val price: Double,
    val routerId: String,
    val operatorId: String?,
    val comment: String,
    val sellingPrice: Double,
    val hotspotDns: String
)
