/*
 * Shows the account screen with two callbacks: opening the subscription pushes the "subscription"
 * route on top, while back pops the current entry, so the user returns to whatever screen was
 * beneath.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.obtelin.ticket.ui.screens.AccountScreen

// Mon espace : ouvre l'abonnement ou revient en arrière.
class AppNavHostAccount(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        AccountScreen(
            onOpenSubscription = { navController.navigate("subscription") },
            onBack = { navController.popBackStack() },
        )
    }
}
