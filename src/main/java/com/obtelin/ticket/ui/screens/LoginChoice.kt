package com.obtelin.ticket.ui.screens

    /** A selectable option: its value plus a French and an English label. */
    internal data class LoginChoice(val value: String, val fr: String, val en: String)
