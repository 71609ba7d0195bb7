package com.obtelin.ticket.ui.navigation

import androidx.compose.ui.graphics.vector.ImageVector

/** Entrée du menu : route, libellé, icône. */
internal data class MenuEntry(val route: String, val label: String, val icon: ImageVector)
