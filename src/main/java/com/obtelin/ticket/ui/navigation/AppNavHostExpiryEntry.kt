/*
 * Renders the expiry assistant as route content (called with the destination's scope and entry),
 * with a back action and a jump to the voucher center.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.obtelin.ticket.ui.screens.ExpiryAssistantScreen

/** Expiry entry — shows [ExpiryAssistantScreen]. */
internal class AppNavHostExpiryEntry(private val navController: NavHostController) {
    /**
     * onBack pops the current entry and returns to whatever lies below; popBackStack returns false
     * and does nothing when there is none. The voucher center is pushed on top.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        ExpiryAssistantScreen(
            onBack = { navController.popBackStack() },
            onOpenVouchers = { navController.navigate("voucher_center") },
        )
}
