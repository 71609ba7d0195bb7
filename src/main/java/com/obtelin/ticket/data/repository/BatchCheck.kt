/*
 * Summarizes how many imported vouchers matched the router.
 */
package com.obtelin.ticket.data.repository

/**
 * Result of checking an imported batch against the router.
 */
data class BatchCheck(
    val total: Int,
    val ok: Int,
    val missing: List<String>,
    val mismatched: List<String>,
    /** Set when the check could not be completed. */
    val loginIssue: String?,
) {
    /**
     * True only when the check finished and every voucher matched.
     */
    val allGood: Boolean get() = loginIssue == null && ok == total
}
