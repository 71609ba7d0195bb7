/*
 * "Apply to router" on a plan card: writes the plan's rate and shared-user count onto its hotspot
 * user profile on the active router (added when the router lacks it) and reports the outcome.
 */
package com.obtelin.ticket.data.repository

/** What applying a plan's profile to the router gave: the profile's name, or the router's refusal. */
sealed class RouterApplyOutcome {
    data class Applied(val name: String) : RouterApplyOutcome()
    data class Failed(val message: String) : RouterApplyOutcome()
}

/**
 * Sets profile [name]'s rate limit and shared users. With both totals known (kbit/s) the rate is
 * written from them ("upload k/download k"), else [rateLimit] as given.
 */
suspend fun RouterRepository.applyProfile(
    name: String,
    rateLimit: String,
    sharedUsers: Int,
    totalUploadLimit: Long? = null,
    totalDownloadLimit: Long? = null,
): RouterApplyOutcome {
    val path = "/ip/hotspot/user/profile"
    val rate = if (totalUploadLimit != null && totalDownloadLimit != null) "${totalUploadLimit}k/${totalDownloadLimit}k" else rateLimit
    val fields = mapOf("rate-limit" to rate, "shared-users" to sharedUsers.toString())
    return runCatching {
        val row = listTable(path, mapOf("name" to name)).getOrThrow().firstOrNull()
        if (row != null) setRow(path, row[".id"].orEmpty(), fields).getOrThrow()
        else addRow(path, fields + ("name" to name)).getOrThrow()
    }.fold({ RouterApplyOutcome.Applied(name) }, { RouterApplyOutcome.Failed(it.message.orEmpty()) })
}
