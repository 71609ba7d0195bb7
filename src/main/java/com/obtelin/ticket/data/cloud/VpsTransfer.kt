/*
 * Serializable record of a router transfer from a sender to a recipient email.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/**
 * Defaults make every key optional when decoding.
 */
@Serializable
data class VpsTransfer(
    val id: Int = 0,
    val routerId: Int = 0,
    val routerName: String = "",
    val note: String = "",
    val fromName: String = "",
    val fromEmail: String = "",
    val toEmail: String = "",
    val status: String = "pending",
    val createdAt: String? = null,
    val expiresAt: String? = null,
)
