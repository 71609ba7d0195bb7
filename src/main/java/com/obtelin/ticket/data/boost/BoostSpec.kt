/*
 * Requested download and upload rates in Mbps, plus a shaping factor.
 */
package com.obtelin.ticket.data.boost

data class BoostSpec(
    val downMbps: Double,
    val upMbps: Double,
    /** Shaping factor, 0.9 unless given. */
    val shaping: Double = 0.9,
)
