/*
 * Four-value latency rating, with UNKNOWN alongside the three graded levels.
 */
package com.obtelin.ticket.domain.model

enum class LatencyQuality {
    EXCELLENT,
    GOOD,
    SLOW,
    UNKNOWN
}
