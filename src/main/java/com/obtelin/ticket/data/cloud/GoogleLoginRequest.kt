/*
 * Serializable payload pairing a Google ID token with a device string.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class GoogleLoginRequest(
  val idToken: String,
  val device: String,
)
