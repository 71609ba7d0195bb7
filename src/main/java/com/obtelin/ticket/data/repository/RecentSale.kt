package com.obtelin.ticket.data.repository

/** Vente récente. */
data class RecentSale(
    val id: String,
    val username: String,
    val planName: String,
    val amount: Double,
    val soldAtEpochMs: Long,
)
