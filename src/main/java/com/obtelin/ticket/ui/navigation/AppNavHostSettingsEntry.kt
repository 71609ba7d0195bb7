/*
 * Renders settings as route content, with one callback for each of the account and expiry routes.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.obtelin.ticket.ui.screens.SettingsScreen

/** Settings entry — shows [SettingsScreen]. */
internal class AppNavHostSettingsEntry(private val navController: NavHostController) {
    /**
     * Both callbacks push with navigate, so going back from account or expiry lands on settings
     * again.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        SettingsScreen(
            onAccount = { navController.navigate("account") },
            onExpiry = { navController.navigate("expiry") },
        )
}
