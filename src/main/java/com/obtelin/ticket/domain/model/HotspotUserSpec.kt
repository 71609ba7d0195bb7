/*
 * What the add-user form sends to create one hotspot user; null fields are not sent.
 */
package com.obtelin.ticket.domain.model

data class HotspotUserSpec(
    val username: String,
    val password: String? = null,
    val profile: String,
    val comment: String? = null,
    val limitUptime: String? = null,
    val limitBytesTotal: Long? = null,
)
