/*
 * Serializable request body naming a plan code, a number of months and a currency, plus an
 * optional gateway.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutRequest(
    val planCode: String,
    val months: Int,
    val currency: String,
    /** Optional gateway code; left out of the output when empty. */
    val gateway: String = "",
)
