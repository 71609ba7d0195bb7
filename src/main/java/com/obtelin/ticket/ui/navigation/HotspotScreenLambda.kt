/*
 * Composes HotspotScreen inside the navigation host's animated content, and the invoke operator
 * lets the object stand in for a content lambda.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.obtelin.ticket.ui.screens.HotspotScreen

internal object HotspotScreenLambda {
@Composable
operator fun AnimatedContentScope.invoke(
                                                                  it: NavBackStackEntry,
) { HotspotScreen(); }
}
