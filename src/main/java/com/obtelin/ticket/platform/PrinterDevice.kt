/*
 * Holds a printer's display name and address as one immutable value.
 */
package com.obtelin.ticket.platform

data class PrinterDevice(
    val name: String,
    val address: String,
)
