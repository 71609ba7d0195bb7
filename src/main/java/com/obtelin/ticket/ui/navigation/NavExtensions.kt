/*
 * Navigation shortcuts used by the shell: go switches to a top-level destination, goTo opens a
 * route once without stacking a second copy.
 */
package com.obtelin.ticket.ui.navigation

import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

/** Opens a top-level destination: back to the start destination first, keeping its state. */
internal fun NavHostController.go(route: String) {
    navigate(route) {
        popUpTo(graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/** Opens a route, reusing it when it is already on top. */
internal fun NavHostController.goTo(route: String) {
    navigate(route) { launchSingleTop = true }
}
