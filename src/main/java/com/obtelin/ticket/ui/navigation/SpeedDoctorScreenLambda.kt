/*
 * Provides SpeedDoctorScreen as destination content, and because the screen is called with no
 * parameters, none of the back stack entry's arguments are passed to it.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.obtelin.ticket.ui.screens.SpeedDoctorScreen

internal object SpeedDoctorScreenLambda {
@Composable
operator fun AnimatedContentScope.invoke(
                                                                    it: NavBackStackEntry,
) { SpeedDoctorScreen(); }
}
