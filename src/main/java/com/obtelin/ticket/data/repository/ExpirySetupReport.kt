/*
 * Summarises one expiry setup attempt: allOk holds only when the clock was fine, no error was
 * recorded and no profile failed.
 */
package com.obtelin.ticket.data.repository

/** Result of installing the on-router expiry mechanism. */
data class ExpirySetupReport(
    val clockOk: Boolean,
    val timezone: String,
    val profilesOk: Int,
    val profilesTotal: Int,
    val failedProfiles: List<String> = emptyList(),
    val error: String? = null,
) {
    val allOk get() = clockOk && error == null && failedProfiles.isEmpty()
}
