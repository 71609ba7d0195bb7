/*
 * Destination content that shows BypassScreen without passing it anything from the back stack
 * entry.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.obtelin.ticket.ui.screens.BypassScreen

internal val BypassScreenLambda: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    BypassScreen()
}
