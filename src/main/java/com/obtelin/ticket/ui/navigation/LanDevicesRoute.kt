/*
 * Wires the LAN devices screen to the "browser" and "subscription" routes.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import com.obtelin.ticket.ui.screens.LanDevicesScreen

@Composable
internal fun LanDevicesRoute(navController: NavHostController) {
    LanDevicesScreen(
        onOpenUrl = { url ->
            // Hand the URL to the browser screen through the current entry's saved state
            navController.currentBackStackEntry?.savedStateHandle?.set("webfig_url", url)
            navController.navigate("browser")
        },
        onBack = {
            navController.navigate("subscription")
        },
    )
}
