/*
 * Shows WifiHubScreen for its destination and calls it with no parameters, so nothing from the
 * back stack entry or the animation scope is used.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.obtelin.ticket.ui.screens.WifiHubScreen

internal object WifiHubScreenLambda {
@Composable
operator fun AnimatedContentScope.invoke(
                                                                    it: NavBackStackEntry,
) { WifiHubScreen(); }
}
