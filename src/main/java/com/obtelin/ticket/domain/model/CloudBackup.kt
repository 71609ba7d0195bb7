/*
 * Holds one backup snapshot of routers, per-router and global string settings, plans and tickets,
 * for kotlinx serialization.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent fields decode as empty.
 */
@Serializable
data class CloudBackup(
    val version: Int = 3,
    val createdAtEpochMs: Long = 0L,
    val routers: List<RouterConfig> = emptyList(),
    val routerSettings: Map<String, Map<String, String>> = emptyMap(),
    val globalSettings: Map<String, String> = emptyMap(),
    val plans: List<InternetPlan> = emptyList(),
    val tickets: List<Ticket> = emptyList()
)
