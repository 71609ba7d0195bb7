/*
 * Holds a snapshot of a router's clock, profile and guard state, and derives two checks from it.
 * One check is whether the installed guard matches the comment generated for a retention period.
 * The other is whether the clock can be trusted, combining the clock's unset flag with the drift
 * measured against a fixed tolerance.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.routeros.MikrotikScripts

/**
 * State that decides whether tickets expire on a router: the router clock, the
 * profile sets and the installed guard.
 */
data class ExpiryDiagnostics(
    val clock: RouterClock? = null,
    val activeProfiles: Set<String> = emptySet(),
    val currentProfiles: Set<String> = emptySet(),
    val clockDriftMinutes: Long? = null,
    val guardInstalled: Boolean = false,
    val guardEnabled: Boolean = false,
    val guardComment: String = "",
) {
    /** Guard exists, is enabled, and its comment matches what is generated for [retentionDays]. */
    fun guardUpToDate(retentionDays: Int): Boolean =
        guardInstalled && guardEnabled && guardComment == MikrotikScripts.guardComment(retentionDays)

    /**
     * Router clock isn't trustworthy: either it looks unset, or it drifts by more
     * than [CLOCK_DRIFT_TOLERANCE_MIN] minutes.
     */
    val clockLooksWrong: Boolean
        get() {
            // A null clock counts as set, so only the drift can flag it.
            val dateOnly = clock?.looksUnset == true
            val drift = clockDriftMinutes
            // The drift is made absolute, so -7 becomes 7, which exceeds 5 and counts as skewed;
            // exactly 5 or a null drift does not.
            val skewed = drift != null && (if (drift < 0) -drift else drift) > CLOCK_DRIFT_TOLERANCE_MIN
            return dateOnly || skewed
        }

    companion object {
        const val CLOCK_DRIFT_TOLERANCE_MIN = 5L
    }
}
