/*
 * Hosts FirewallScreen as destination content, accepting the NavBackStackEntry to fit the lambda
 * shape while passing no route arguments to the screen.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.obtelin.ticket.ui.screens.FirewallScreen

internal object FirewallScreenLambda {
@Composable
operator fun AnimatedContentScope.invoke(
                                                                 it: NavBackStackEntry,
) { FirewallScreen(); }
}
