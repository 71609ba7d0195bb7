package com.obtelin.ticket.data.expiry

import kotlinx.datetime.LocalDateTime

/**
 * One hotspot user with its raw router values and derived health.
 */
data class VoucherCheck(
    val id: String,
    val name: String,
    val profile: String,
    val comment: String,
    val disabled: Boolean,
    val uptimeSeconds: Long,
    val bytes: Long,
    val health: VoucherHealth,
    val expiresAt: LocalDateTime? = null,
    val batch: String? = null,
    val generatedOn: String? = null,
)
