/*
 * Holds the navigation destination content that shows AddUserScreen, ignoring the back stack entry
 * and its arguments.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.obtelin.ticket.ui.screens.AddUserScreen

internal val AddUserScreenLambda: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    AddUserScreen()
}
