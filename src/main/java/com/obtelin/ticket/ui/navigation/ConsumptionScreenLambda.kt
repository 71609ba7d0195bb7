/*
 * Wraps ConsumptionScreen as navigation content.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.obtelin.ticket.ui.screens.ConsumptionScreen

internal object ConsumptionScreenLambda {
/**
 * Declared as an extension on AnimatedContentScope that takes a NavBackStackEntry, matching the
 * destination content lambda, but it ignores both and gives the screen no arguments.
 */
@Composable
operator fun AnimatedContentScope.invoke(
                                                                    it: NavBackStackEntry,
) { ConsumptionScreen(); }
}
