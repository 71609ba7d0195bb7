package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/**
 * App configuration values; missing fields fall back to empty defaults.
 */
@Serializable
data class AppConfig(
    val googleWebClientId: String = "",
    val supportContacts: List<SupportContact> = emptyList(),
    val supportHours: String = "",
    val supportMessage: String = "",
)
