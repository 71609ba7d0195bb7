package com.obtelin.ticket.ui.navigation

/** Section du menu : titre + entrées. */
internal data class MenuSection(val title: String, val entries: List<MenuEntry>)
