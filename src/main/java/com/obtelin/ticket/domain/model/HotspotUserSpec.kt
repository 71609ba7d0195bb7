/*
 * One hotspot user to add on the router, with its optional password, comment, time limit and
 * total data limit in bytes.
 */
package com.obtelin.ticket.domain.model

data class HotspotUserSpec(
    val username: String,
    val password: String?,
    val profile: String,
    val comment: String?,
    val limitUptime: String?,
    val limitBytesTotal: Long?,
)
