/*
 * Pairs a nullable SystemResource with a count of active sessions; visible only inside this file.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.domain.model.SystemResource

internal data class ActiveRouterInfo(
    val res: SystemResource?,
    val activeSessions: Int
)
