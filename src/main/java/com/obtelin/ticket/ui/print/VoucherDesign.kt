/*
 * Lists the layouts that a voucher can be printed with.
 */
package com.obtelin.ticket.ui.print

/**
 * Mises en page de ticket disponibles.
 */
enum class VoucherDesign {
    CARD,
    COMPACT,
    TICKET,
    PREMIUM,
    MINIMAL,
    THERMAL,
    BUSINESS,
    HOTEL,
    STUDIO,
    ECO,
}
