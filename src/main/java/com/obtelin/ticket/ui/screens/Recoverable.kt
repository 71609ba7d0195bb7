package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.domain.model.RouterConfig

/** A router config with its settings and the source it was recovered from. */
internal data class Recoverable(
    val config: RouterConfig,
    val settings: Map<String, String>,
    val source: String,
)
