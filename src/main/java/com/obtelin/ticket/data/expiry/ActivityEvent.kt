package com.obtelin.ticket.data.expiry

import kotlinx.serialization.Serializable

/** One entry in the activity log. */
@Serializable
data class ActivityEvent(
    val id: String,
    val kind: ActivityKind,
    val title: String,
    val body: String,
    val atEpochMs: Long,
    // "" when the event isn't tied to one router.
    val routerId: String = "",
)
