package com.obtelin.ticket.ui.screens

    /** One interface row; [down]/[up] default to 0. */
    internal data class IfaceRow(
        val id: String,
        val name: String,
        val type: String,
        val running: Boolean,
        val disabled: Boolean,
        val down: Long = 0L,
        val up: Long = 0L,
    )
