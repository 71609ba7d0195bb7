package com.obtelin.ticket.ui.components

/**
 * A live user and the number of bytes attributed to them.
 */
data class LiveUser(
    val name: String,
    val bytes: Long,
)
