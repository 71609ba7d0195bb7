/*
 * Shows the router update screen and wires its only callback, back, to navigate to the "remote"
 * route, so leaving always lands on remote access whichever screen opened this one.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.obtelin.ticket.ui.screens.RouterUpdateScreen

// Mise à jour du routeur ; le retour ouvre l'accès distant.
class AppNavHostRouterUpdate(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        RouterUpdateScreen(onBack = { navController.navigate("remote") })
    }
}
