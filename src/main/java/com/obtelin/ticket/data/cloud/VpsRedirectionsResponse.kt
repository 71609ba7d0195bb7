/*
 * Serializable wrapper for a list of VpsRedirection entries; a missing list decodes as empty.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsRedirectionsResponse(
    val redirections: List<VpsRedirection> = emptyList()
)
