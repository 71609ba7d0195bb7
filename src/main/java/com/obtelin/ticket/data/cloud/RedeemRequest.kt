/*
 * Serializable payload carrying a single code string for kotlinx.serialization encoding.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class RedeemRequest(val code: String)
