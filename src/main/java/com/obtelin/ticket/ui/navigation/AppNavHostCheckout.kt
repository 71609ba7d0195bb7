/*
 * Reads plan, months, currency and the onboarding flag from the entry's arguments, falling back to
 * defaults, then shows the checkout screen; only back depends on onboarding, and completion always
 * pops.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.ui.screens.CheckoutScreen

// Écran de paiement. Avec `onboarding` à "1", le retour quitte l'activation au lieu d'un simple
// retour arrière.
class AppNavHostCheckout(
    private val prefs: AppPreferences,
    private val hasRouter: Boolean,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Only the exact string "1" counts as onboarding; missing arguments or any other value,
        // such as "0", give false.
        val onboarding = entry.arguments?.getString("onboarding") == "1"
        val plan = entry.arguments?.getString("plan") ?: ""
        // A missing or non-numeric value, such as "abc", falls back to 1 month.
        val months = entry.arguments?.getString("months")?.toIntOrNull() ?: 1
        val currency = entry.arguments?.getString("currency") ?: "CDF"
        CheckoutScreen(
            plan = plan, months = months, currency = currency,
            onBack = {
                if (onboarding) leaveActivation(prefs, hasRouter, navController)
                else navController.popBackStack()
            },
            onDone = { navController.popBackStack() },
        )
    }
}
