/*
 * Defines the Room row type for the plans table, where each constructor property becomes a column
 * and the nullable ones may hold NULL.
 */
package com.obtelin.ticket.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The string id is the primary key, so no two rows in this table can share an id.
 */
@Entity(tableName = "plans")
data class PlanEntity(
    @PrimaryKey
    val id: String,
    val name: String,
    val durationMinutes: Long,
    val dataLimitBytes: Long?,
    val rateLimit: String?,
    val price: Double,
    val currency: String,
    val timeType: String,
    val routerProfileName: String?,
    val sharedUsers: Long,
    val sellingPrice: Double,
    val lockUser: Long,
    val addressPool: String?,
    val parentQueue: String?,
    val validity: String?,
    val gracePeriod: String,
    val expiryMode: String,
    val routerId: String
)
