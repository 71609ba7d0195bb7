/*
 * Immutable wizard step: a title, a status that defaults to Pending, and an empty detail.
 */
package com.obtelin.ticket.ui.screens

internal data class WizStep(
    val title: String,
    val status: WizStatus = WizStatus.Pending,
    val detail: String = "",
)
