package com.obtelin.ticket.ui.components

/**
 * Status families that pick the colours of [JpStatusChip].
 */
enum class JpStatusKind { Active, Completed, Warning, Neutral, Error, Idle, Scheduled }
