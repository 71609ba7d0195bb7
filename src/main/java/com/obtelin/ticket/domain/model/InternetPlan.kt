/*
 * Holds one serializable internet access plan with its duration, limits, pricing and router
 * settings, and derives a validity string when none is given.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class InternetPlan(
    val id: String,
    val name: String,
    val durationMinutes: Long,
    val dataLimitBytes: Long? = null,
    val rateLimit: String? = null,
    val price: Double = 0.0,
    val currency: String = "CDF",
    val timeType: PlanTimeType = PlanTimeType.ELAPSED,
    val routerProfileName: String? = null,
    val sharedUsers: Int = 1,
    val sellingPrice: Double = 0.0,
    val lockUser: Boolean = false,
    val addressPool: String? = null,
    val parentQueue: String? = null,
    val validity: String? = null,
    val gracePeriod: String = "5m",
    val expiryMode: PlanExpiryMode = PlanExpiryMode.REMOVE,
    val routerId: String = ""
) {
    /**
     * Returns validity when it is non-blank; otherwise builds a days, hours and minutes string
     * from durationMinutes.
     */
    /** Devices allowed at once on one ticket; at least one. */
    fun effectiveShared(): Int = sharedUsers.coerceAtLeast(1)

    /** Upload rate of [rateLimit] ("rx/tx", e.g. "2M/4M") in kbit/s; null without a readable one. */
    fun effectiveTotalUploadK(): Long? = rateK(0)

    /** Download rate of [rateLimit] in kbit/s; null without a readable one. */
    fun effectiveTotalDownloadK(): Long? = rateK(1)

    /** Part [index] of the rate limit's first "rx/tx" pair, with RouterOS' k, M and G (powers of 1000). */
    private fun rateK(index: Int): Long? {
        val part = rateLimit?.trim()?.substringBefore(' ')?.split('/')?.getOrNull(index)?.trim() ?: return null
        val number = part.trimEnd('k', 'K', 'M', 'G').toDoubleOrNull() ?: return null
        val factor = when (part.lastOrNull()) {
            'k', 'K' -> 1.0
            'M' -> 1_000.0
            'G' -> 1_000_000.0
            else -> 0.001
        }
        return (number * factor).toLong()
    }

    fun effectiveValidity(): String {
        if (!validity.isNullOrBlank()) return validity
        // Générer automatiquement la validity depuis la durée
        val days = durationMinutes / 60 / 24
        // For example, 1500 minutes gives 25 hours, so 1 day and 1 hour, producing 1d1h.
        val hours = (durationMinutes / 60) % 24
        val minutes = durationMinutes % 60
        return buildString {
            if (days > 0) append("${days}d")
            if (hours > 0) append("${hours}h")
            // The isEmpty check keeps the result non-empty, so a duration of 0 minutes yields 0m.
            if (minutes > 0 || isEmpty()) append("${minutes}m")
        }
    }
}
