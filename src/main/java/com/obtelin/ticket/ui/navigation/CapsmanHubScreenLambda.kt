/*
 * Puts CapsmanHubScreen on screen for its destination.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.obtelin.ticket.ui.screens.CapsmanHubScreen

internal object CapsmanHubScreenLambda {
/**
 * Declared as an AnimatedContentScope extension taking a NavBackStackEntry so it fits a content
 * lambda, and the screen receives nothing from either.
 */
@Composable
operator fun AnimatedContentScope.invoke(
                                                                    it: NavBackStackEntry,
) { CapsmanHubScreen(); }
}
