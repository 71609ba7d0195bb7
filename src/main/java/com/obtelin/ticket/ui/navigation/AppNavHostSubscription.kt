/*
 * Shows the plan selection screen; back pops the stack, and confirming a plan builds a checkout
 * route from the chosen code, month count and currency.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.obtelin.ticket.ui.screens.SubscriptionScreen

// Choix de l'offre ; la validation mène à l'écran de paiement.
class AppNavHostSubscription(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SubscriptionScreen(
            onBack = { navController.popBackStack() },
            onProceedCheckout = { code, months, currency ->
                navController.navigate("checkout/$code/$months/$currency/0")
            },
        )
    }
}
