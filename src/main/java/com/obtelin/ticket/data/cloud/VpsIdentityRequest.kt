/*
 * Kotlinx-serializable payload holding one required externalKey string, with no default.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsIdentityRequest(val externalKey: String)
