/*
 * Shows the global search screen as a navigation destination and turns a client picked there into
 * navigation to that client's route.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.obtelin.ticket.ui.screens.GlobalSearchScreen

/** Extrai um [composable] do [AppNavHost] para um mini-composable. */
internal class AppNavHostGlobalSearchRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") animatedContentScope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
    ) {
        // The lambda is remembered with the controller as its key, so the same instance survives
        // recomposition. For example, a clientId of "abc" navigates to "client/abc".
        val onClientSelected = remember(navController) {
            { clientId: String -> navController.navigate("client/$clientId") }
        }
        GlobalSearchScreen(onOpenClient = onClientSelected)
    }
}
