/*
 * Serializable result listing created codes; an absent created field decodes as an empty list.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class RoamingGenerated(
    val created: List<RoamingCode> = emptyList(),
) {
    /** The codes made, in order. */
    val codes: List<String> get() = created.map { it.code }
}
