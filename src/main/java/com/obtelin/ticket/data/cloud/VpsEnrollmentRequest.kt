/*
 * Serializable request carrying only rosVersion, which has no default and so is required.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsEnrollmentRequest(val rosVersion: String)
