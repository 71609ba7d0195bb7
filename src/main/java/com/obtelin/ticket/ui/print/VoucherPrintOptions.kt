package com.obtelin.ticket.ui.print

/** Options d'impression : prix, guides de découpe, monochrome et pied de page. */
data class VoucherPrintOptions(val showPrice: Boolean = true, val cutGuides: Boolean = false, val monochrome: Boolean = false, val footer: String = "")
