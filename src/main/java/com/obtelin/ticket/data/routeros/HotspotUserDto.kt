/*
 * A hotspot user row decoded with kotlinx.serialization, whose id may arrive as "id" or ".id".
 */
package com.obtelin.ticket.data.routeros

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HotspotUserDto(
    val id: String? = null,
    @SerialName(".id") val dotId: String? = null,
    val name: String? = null
) {
    /**
     * Prefers id and falls back to dotId; it is null when both are absent.
     */
    val resolvedId: String? get() = id ?: dotId
}
