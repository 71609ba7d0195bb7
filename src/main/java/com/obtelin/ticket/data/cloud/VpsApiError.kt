package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/** Body de erro do VPS: { "error": "..." }. */
@Serializable
data class VpsApiError(val error: String = "")
