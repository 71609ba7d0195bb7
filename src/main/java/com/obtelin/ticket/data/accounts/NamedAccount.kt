/*
 * Combines an account's credentials and operator spec with its live usage, and turns that usage
 * into progress ratios between 0 and 1 against the spec's limits.
 */
package com.obtelin.ticket.data.accounts

import kotlin.ranges.coerceIn

/** Un compte : identifiants + état vivant. */
data class NamedAccount(
    val id: String,
    val name: String,
    val password: String,
    val profile: String,
    val comment: String,
    val spec: AccountSpec,

    val uptime: String,
    val uptimeSeconds: Long, // le temps de connexion, en secondes
    val bytes: Long,
    val disabled: Boolean,
    val expires: String?,
    val expired: Boolean,
    val throttled: Boolean,
    val learned: List<String>, // adresses MAC retenues pour ce compte
    val own: Boolean,
) {
    /** Progression du temps, 0..1 — null sans limite de temps. */
    val timeFraction: Float?
        get() {
            // A null or non-positive limit returns null, which also avoids dividing by zero.
            val limit = spec.uptimeMinutes?.takeIf { it > 0 } ?: return null
            val usedMinutes = uptimeSeconds / 60f
            // 120 minutes used against a 60-minute limit gives 2, which is clamped to 1.
            return (usedMinutes / limit.toFloat()).coerceIn(0f, 1f)
        }

    /** Progression des données, 0..1 — null sans limite de volume. */
    val dataFraction: Float?
        get() {
            val limit = spec.dataMb?.takeIf { it > 0 } ?: return null
            // 524288000 bytes is 500 MiB, so it is 0.5 of a 1000 MB limit.
            return ((bytes / (1024f * 1024f)) / limit.toFloat()).coerceIn(0f, 1f)
        }

    /** Progression de la limite FUP, 0..1 — null si pas paramétrée. */
    val fupFraction: Float?
        get() {
            val limitGb = spec.fupGb?.takeIf { it > 0 } ?: return null
            return ((bytes / (1024f * 1024f * 1024f)) / limitGb.toFloat()).coerceIn(0f, 1f)
        }

    /**
     * Missing limits count as 0 and FUP is ignored, so an account without time or data limits is
     * never exhausted.
     */
    val exhausted: Boolean
        get() = (timeFraction ?: 0f) >= 1f || (dataFraction ?: 0f) >= 1f
}
