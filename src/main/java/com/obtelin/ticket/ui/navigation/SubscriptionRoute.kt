/*
 * Shows the subscription screen in onboarding mode. Checkout success and "later" both end the same
 * way, through leaveActivation, while checkout itself opens as a route.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.ui.screens.SubscriptionScreen

@Composable
internal fun SubscriptionRoute(
    navController: NavHostController,
    prefs: AppPreferences,
    hasRouter: Boolean,
) {
    SubscriptionScreen(
        isOnboarding = true,
        onCheckoutSuccess = { leaveActivation(prefs, hasRouter, navController) },
        onLater = { leaveActivation(prefs, hasRouter, navController) },
        onNavigateToCheckout = { planKey, amountCents, currency ->
            navController.navigate("checkout/${planKey}/${amountCents}/${currency}/1")
        },
    )
}
