/*
 * Shows the fleet health screen and maps each of its four callbacks to a navigate call on the
 * shared controller; even back pushes the "dashboard" route rather than popping this entry.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.obtelin.ticket.ui.screens.FleetHealthScreen

// Navigation vers le hub Santé Réseau.
class AppNavHostFleetHealth(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        FleetHealthScreen(
            onOpen = { navController.navigate("dashboard") },
            onRepair = { navController.navigate("remote") },
            onUpdate = { navController.navigate("router_update") },
            onExpiry = { navController.navigate("expiry") },
        )
    }
}
