/*
 * One diagnostic result: its state, a detail text, an optional fix and related rules.
 */
package com.obtelin.ticket.data.boost

data class NetCheck(
    val id: String,
    val title: String,
    val state: CheckState,
    val detail: String,
    val fix: String? = null,
    /** Blocking rules related to this check; empty by default. */
    val rules: List<BlockingRule> = emptyList(),
)
