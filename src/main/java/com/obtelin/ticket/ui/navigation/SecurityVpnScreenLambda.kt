/*
 * Typed to fit Navigation Compose destination content, this lambda runs inside an animated scope
 * and shows SecurityVpnScreen.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.obtelin.ticket.ui.screens.SecurityVpnScreen

internal val SecurityVpnScreenLambda: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    SecurityVpnScreen()
}
