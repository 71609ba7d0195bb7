package com.obtelin.ticket.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * One row of the recent-activity feed.
 */
private data class FeedItem(
    val key: String,
    val group: String,
    val title: String,
    val body: String,
    val at: Long,
    val color: Color,
    val glyph: String,
    val routerId: String = "",
)
