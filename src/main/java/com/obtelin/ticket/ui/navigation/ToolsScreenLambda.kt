/*
 * Navigation destination content for ToolsScreen; being a top-level value, the same lambda
 * instance serves every composition.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.obtelin.ticket.ui.screens.ToolsScreen

internal val ToolsScreenLambda: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    ToolsScreen()
}
