/*
 * Draws AlertsScreen for a navigation destination through an invoke operator shaped like the
 * content lambda, and the entry parameter is received but never read.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.obtelin.ticket.ui.screens.AlertsScreen

internal object AlertsScreenLambda {
@Composable
operator fun AnimatedContentScope.invoke(
                                                                 it: NavBackStackEntry,
) { AlertsScreen(); }
}
