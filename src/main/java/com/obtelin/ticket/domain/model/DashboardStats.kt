/*
 * Bundles ticket counts by status with day, week and month revenue, all in the one currency field.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input take their zero or USD defaults.
 */
@Serializable
data class DashboardStats(
    val totalTickets: Int = 0,
    val activeTickets: Int = 0,
    val expiredTickets: Int = 0,
    val invalidatedTickets: Int = 0,
    val revenueToday: Double = 0.0,
    val revenueWeek: Double = 0.0,
    val revenueMonth: Double = 0.0,
    val currency: String = "USD"
)
