/*
 * Models a decoded checkout reply, mapping the snake_case JSON keys to camelCase properties.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode as empty, zero or false.
 */
@Serializable
data class CheckoutResponse(
    @SerialName("payment_url") val paymentUrl: String = "",
    @SerialName("transaction_id") val transactionId: String = "",
    val amount: Int = 0,
    val currency: String = "",
    val gateway: String = "",
    val pending: Boolean = false,
    val message: String = "",
)
