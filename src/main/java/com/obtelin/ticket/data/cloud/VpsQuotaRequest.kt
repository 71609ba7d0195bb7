/*
 * Serializable payload with a required count; routerId is nullable and defaults to null when
 * omitted.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsQuotaRequest(val count: Int, val routerId: Int? = null)
