/*
 * Holds one ticket result row as an immutable value, with timestamps as epoch-millisecond Longs
 * and both prices as Doubles.
 */
package com.obtelin.ticket.db

/**
 * Of the fifteen fields, only operatorId may be null.
 */
data class SelectExpiredActiveTickets(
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
