/*
 * Displays WifiZoneScreen for its route, and the parameter named it mirrors an implicit lambda
 * argument even though the body never reads it.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.obtelin.ticket.ui.screens.WifiZoneScreen

internal object WifiZoneScreenLambda {
@Composable
operator fun AnimatedContentScope.invoke(
                                                                    it: NavBackStackEntry,
) { WifiZoneScreen(); }
}
