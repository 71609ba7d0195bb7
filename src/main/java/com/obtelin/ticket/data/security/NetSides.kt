/*
 * Groups WAN and LAN lists, each paired with a string field, plus an overlap list that defaults to
 * empty.
 */
package com.obtelin.ticket.data.security

data class NetSides(
    val wan: List<String>,
    val lan: List<String>,
    val wanList: String,
    val lanList: String,
    val overlap: List<String> = emptyList(),
)
