/*
 * Renders NetBoostScreen as destination content, taking the AnimatedContentScope receiver and back
 * stack entry without using either.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.obtelin.ticket.ui.screens.NetBoostScreen

internal val NetBoostScreenLambda: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    NetBoostScreen()
}
