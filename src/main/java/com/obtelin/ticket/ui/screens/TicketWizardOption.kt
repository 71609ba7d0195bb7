package com.obtelin.ticket.ui.screens

/** Une option du générateur : une valeur, son libellé et son état activé. */
internal data class TicketWizardOption(
    val value: String,
    val label: String,
    val description: String? = null,
    val enabled: Boolean = true,
)
