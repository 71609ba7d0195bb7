/*
 * Renders auto setup as route content, mapping its three exits to the remote, portal and dashboard
 * routes.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.obtelin.ticket.ui.screens.AutoSetupScreen

/** Auto Setup entry — shows [AutoSetupScreen]. */
internal class AppNavHostAutoSetupEntry(private val navController: NavHostController) {
    /**
     * Remote and portal are pushed with navigate, keeping auto setup beneath them, while dashboard
     * goes through goTo like the other entries.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        AutoSetupScreen(
            onConnect = { navController.navigate("remote") },
            onPortal = { navController.navigate("portal") },
            onDashboard = { navController.goTo("dashboard") },
        )
}
