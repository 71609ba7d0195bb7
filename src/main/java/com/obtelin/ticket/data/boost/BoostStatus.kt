package com.obtelin.ticket.data.boost

/** Current boost state; the rates are null when unknown. */
data class BoostStatus(
    val active: Boolean,
    val downMbps: Double?,
    val upMbps: Double?,
    val kind: String,
    val interfaces: List<String>,
)
