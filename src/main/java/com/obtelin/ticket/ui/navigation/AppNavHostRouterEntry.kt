/*
 * Renders the router doctor menu as a route's content, turning its two callbacks into navigation
 * pushes.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.obtelin.ticket.ui.screens.RouterDoctorScreen

/** Router (doctor menu) entry — shows [RouterDoctorScreen]. */
internal class AppNavHostRouterEntry(private val navController: NavHostController) {
    /**
     * Each tap calls navigate, so the chosen route is added on top and the doctor menu stays below
     * it on the back stack.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        RouterDoctorScreen(
            onConnect = { navController.navigate("remote") },
            onVpnSetup = { navController.navigate("security_vpn") },
        )
}
