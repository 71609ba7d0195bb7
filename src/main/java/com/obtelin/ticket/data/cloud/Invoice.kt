package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/** Factura/comprobante emitido en una compra. */
@Serializable
data class Invoice(
    val ref: String = "",
    val invoiceNo: String = "",
    val planName: String = "",
    val amount: Double = 0.0,
    val currency: String = "",
    val months: Int = 1,
    val gateway: String = "",
    val method: String = "",
    val createdAtEpochMs: Long = 0L,
)
