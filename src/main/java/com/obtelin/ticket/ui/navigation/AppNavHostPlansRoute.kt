/*
 * Hosts the plans list and connects its create, edit and expiry actions to their routes through
 * the shared controller.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.obtelin.ticket.ui.screens.PlansScreen

/** Extrai um [composable] do [AppNavHost] para um mini-composable. */
internal class AppNavHostPlansRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") animatedContentScope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
    ) {
        val onPlanCreate = remember(navController) { { navController.navigate("plan_create") } }
        // The plan id is appended to the route path, so a planId of "7" navigates to
        // "plan_edit/7". Keying on the controller keeps this lambda stable across recompositions.
        val onPlanEdit = remember(navController) {
            { planId: String -> navController.navigate("plan_edit/$planId") }
        }
        // This uses the same "expiry" route string that the dashboard opens.
        val onExpiry = remember(navController) { { navController.navigate("expiry") } }
        val onBack = remember<() -> Unit>(navController) { { navController.popBackStack() } }
        PlansScreen(
            onBack = onBack,
            onCreatePlan = onPlanCreate,
            onEditPlan = onPlanEdit,
            onExpiryPlan = onExpiry,
        )
    }
}
