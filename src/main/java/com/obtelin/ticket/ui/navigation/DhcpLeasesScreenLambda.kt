/*
 * Supplies DhcpLeasesScreen as destination content.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.obtelin.ticket.ui.screens.DhcpLeasesScreen

internal object DhcpLeasesScreenLambda {
/**
 * Receives the animation scope and the back stack entry as a content lambda would, yet calls the
 * screen with no arguments.
 */
@Composable
operator fun AnimatedContentScope.invoke(
                                                                    it: NavBackStackEntry,
) { DhcpLeasesScreen(); }
}
