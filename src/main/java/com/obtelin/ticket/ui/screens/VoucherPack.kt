package com.obtelin.ticket.ui.screens

/** Pack : libellé, minutes, prix, tarif et validité. */
internal data class VoucherPack(val name: String, val minutes: Long, val price: Double, val rate: String, val validity: String)
