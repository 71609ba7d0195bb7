/*
 * Shows the router provisioning screen and routes completion by sync result: a synced push goes to
 * remote access with an auto-activation flag, and any other result goes to the dashboard.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.obtelin.ticket.ui.screens.RouterSetupScreen

// Provisionnement du routeur.
class AppNavHostRouterSetup(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        RouterSetupScreen(
            onConnected = { pushSynced ->
                if (pushSynced) {
                    // Synchronisé : marque l'activation automatique puis ouvre l'accès distant.
                    navController.currentBackStackEntry?.savedStateHandle?.set("auto_activate", true)
                    navController.navigate("remote") {
                        // With inclusive set, the setup entry itself is removed as well, so back
                        // from remote access does not return to provisioning.
                        popUpTo("setup") { inclusive = true }
                    }
                } else {
                    // Sinon : retour au tableau de bord sans rien activer.
                    navController.navigate("dashboard") {
                        popUpTo("setup") { inclusive = true }
                    }
                }
            },
            onUpgrade = { navController.navigate("subscription") },
        )
    }
}
