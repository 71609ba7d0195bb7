/*
 * Serializable payload whose single field is an email string.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class ForgotRequest(val email: String)
