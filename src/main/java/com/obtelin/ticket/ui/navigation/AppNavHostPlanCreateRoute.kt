/*
 * Shows the plan creation screen and closes it by popping the back stack.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.obtelin.ticket.ui.screens.PlanCreateScreen

/** Extrai um [composable] do [AppNavHost] para um mini-composable. */
/**
 * Destination de création de plan : transmet l’argument « id » à l’écran, le retour dépile la navigation.
 */
internal class AppNavHostPlanCreateRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The explicit () -> Unit type makes the lambda drop the Boolean that popBackStack
        // returns, so onBack gets a plain Unit callback. Because it is keyed on the controller, it
        // stays the same instance across recompositions.
        val onBack = remember<() -> Unit>(navController) { { navController.popBackStack() } }
        PlanCreateScreen(backStackEntry.arguments?.getString("id"), onBack)
    }
}
