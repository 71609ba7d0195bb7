/*
 * Renders TrafficMonitorScreen when its destination is shown, with an invoke signature matching
 * navigation content, and forwards neither the scope nor the entry to the screen.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.obtelin.ticket.ui.screens.TrafficMonitorScreen

internal object TrafficMonitorScreenLambda {
@Composable
operator fun AnimatedContentScope.invoke(
                                                                    it: NavBackStackEntry,
) { TrafficMonitorScreen(); }
}
