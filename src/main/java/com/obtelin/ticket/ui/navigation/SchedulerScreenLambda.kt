/*
 * Routes a navigation destination to SchedulerScreen, and its operator invoke matches a
 * destination's content lambda by taking the animation scope and the back stack entry.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.obtelin.ticket.ui.screens.SchedulerScreen

internal object SchedulerScreenLambda {
@Composable
operator fun AnimatedContentScope.invoke(
                                                                        it: NavBackStackEntry,
) { SchedulerScreen(); }
}
