package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.obtelin.ticket.ui.screens.PlanCreateScreen

/**
 * Destination de création de plan : transmet l’argument « id » à l’écran, le retour dépile la navigation.
 */
internal fun AppNavHostPlanCreateRoute(
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
    PlanCreateScreen(
        entry.arguments?.getString("id"),
        { navController.popBackStack() },
    )
}
