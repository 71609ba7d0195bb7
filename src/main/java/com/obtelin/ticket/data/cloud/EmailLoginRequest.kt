/*
 * Serializable payload holding an email, password and device string together.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class EmailLoginRequest(
  val email: String,
  val password: String,
  val device: String,
)
