/*
 * Pairs a health message with an integer severity and an optional follow-up action.
 */
package com.obtelin.ticket.ui.screens

    internal data class HealthIssue(
        val text: String,
        val severity: Int,
        /** Optional follow-up action; null = none. */
        val action: HealthAction? = null,
    )
