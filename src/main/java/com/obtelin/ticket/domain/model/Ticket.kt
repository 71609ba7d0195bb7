/*
 * Holds one serializable ticket record: its plan, credentials, router, prices and timestamps. Two
 * helpers read the free-text comment field, and userComment relies on isUnused for comments
 * without a dash-style tag.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/**
 * Properties with default values may be left out of serialized input, and they then take those
 * defaults.
 */
@Serializable
data class Ticket(
    val id: String,
    val planId: String,
    val planName: String,
    val username: String,
    val password: String,
    val credentialType: TicketCredentialType,
    val status: TicketStatus = TicketStatus.ACTIVE,
    val createdAtEpochMs: Long,
    val expiresAtEpochMs: Long? = null,
    val price: Double = 0.0,
    val routerId: String,
    val operatorId: String? = null,
    val comment: String = "",
    val sellingPrice: Double = 0.0,
    val hotspotDns: String = ""
) {
    /**
     * True when the comment is blank or starts with "vc" or "up" (case-insensitive).
     */
    fun isUnused(): Boolean {
        val c = comment.trim()
        // Trimming first makes a whitespace-only comment count as blank.
        if (c.isEmpty()) return true
        val lower = c.lowercase()
        // The prefix test has no dash, so a comment such as "upgrade" also counts as unused.
        return lower.startsWith("vc") || lower.startsWith("up")
    }

    /**
     * Returns the user-facing part of the comment, stripping any "vc"/"up" tag.
     * - "vc-admin-site"        → ""
     * - "vc-admin-site-note1"  → "note1"
     * - "Regular comment"      → "Regular comment"
     */
    fun userComment(): String {
        val c = comment.trim()
        val lower = c.lowercase()
        if (lower.startsWith("vc-") || lower.startsWith("up-")) {
            // Splitting the untrimmed-case text keeps the note's original letters, so "UP-a-b-x-y"
            // yields parts UP,a,b,x,y and the note "x-y".
            val parts = c.split("-")
            return if (parts.size >= 4) {
                // Everything after the first three dash-separated parts is the note
                parts.drop(3).joinToString("-").trim()
            } else {
                ""
            }
        }
        // No "vc-"/"up-" prefix: a tag or blank comment yields nothing, anything else is returned as-is
        return if (isUnused()) "" else c
    }
}
