package com.obtelin.ticket.data.report

import kotlinx.datetime.LocalDateTime

/** Consumption of one voucher. */
data class VoucherConsumption(
    val name: String,
    val profile: String,
    val bytes: Long,
    val uptimeSeconds: Long,
    val firstUse: LocalDateTime?,
)
