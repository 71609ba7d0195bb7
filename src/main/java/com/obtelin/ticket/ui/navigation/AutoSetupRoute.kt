/*
 * Connects the auto setup screen to navigation, pushing "remote" and "portal" and returning to
 * "dashboard" through go instead of navigate.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import com.obtelin.ticket.ui.screens.AutoSetupScreen

@Composable
internal fun AutoSetupRoute(navController: NavHostController) {
    AutoSetupScreen(
        onConnect = {
            navController.navigate("remote")
        },
        onPortal = {
            navController.navigate("portal")
        },
        onDashboard = {
            navController.go("dashboard")
        },
    )
}
