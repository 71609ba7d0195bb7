/*
 * Renders DnsScreen as destination content, calling it without any arguments from the back stack
 * entry.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.obtelin.ticket.ui.screens.DnsScreen

internal val DnsScreenLambda: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    DnsScreen()
}
