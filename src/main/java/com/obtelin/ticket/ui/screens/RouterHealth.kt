/*
 * Holds one router's configuration with its reachability, resource snapshot, session count, score
 * and issue list as one immutable value.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability
import com.obtelin.ticket.domain.model.SystemResource

/**
 * Private to this file; reach and res are nullable, so readers must handle a router with neither
 * reading.
 */
internal data class RouterHealth(
    val router: RouterConfig,
    val reach: RouterReachability?,
    val res: SystemResource?,
    val sessions: Int,
    val score: Int,
    val issues: List<HealthIssue>,
)
