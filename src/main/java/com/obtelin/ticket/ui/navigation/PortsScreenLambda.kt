/*
 * Supplies the navigation destination content for PortsScreen; the back stack entry is received
 * but never read.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.obtelin.ticket.ui.screens.PortsScreen

internal val PortsScreenLambda: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    PortsScreen()
}
