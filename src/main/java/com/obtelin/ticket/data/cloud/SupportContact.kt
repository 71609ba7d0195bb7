package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/** Contact de support. */
@Serializable
data class SupportContact(
    val name: String = "Support",
    val whatsapp: String = "",
    val role: String = "",
)
