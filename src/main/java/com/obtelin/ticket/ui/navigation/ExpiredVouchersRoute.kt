/*
 * Routes the expired vouchers screen's two actions to the "expiry" and "auto_setup" routes, each
 * pushed as a new back stack entry.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import com.obtelin.ticket.ui.screens.ExpiredVouchersScreen

@Composable
internal fun ExpiredVouchersRoute(navController: NavHostController) {
    ExpiredVouchersScreen(
        onBack = {
            navController.navigate("expiry")
        },
        onAction = {
            navController.navigate("auto_setup")
        },
    )
}
