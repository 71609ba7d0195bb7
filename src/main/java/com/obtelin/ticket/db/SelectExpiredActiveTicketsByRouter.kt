/*
 * Carries exactly the same ticket columns as SelectExpiredActiveTickets, but as a separate type.
 */
package com.obtelin.ticket.db

/**
 * Equality and copy cover all fifteen fields, and only operatorId is nullable.
 */
data class SelectExpiredActiveTicketsByRouter(
    val id: String,
    val planId: String,
    val planName: String,
    val username: String,
    val password: String,
    val credentialType: String,
    val status: String,
    val createdAtEpochMs: Long,
    val expiresAtEpochMs: Long,
    val price: Double,
    val routerId: String,
    val operatorId: String?,
    val comment: String,
    val sellingPrice: Double,
    val hotspotDns: String,
    )
