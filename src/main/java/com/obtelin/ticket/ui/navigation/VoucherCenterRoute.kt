/*
 * Connects the voucher center screen to navigation, sending its history request to the "expiry"
 * route on the given controller.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import com.obtelin.ticket.ui.screens.VoucherCenterScreen

@Composable
internal fun VoucherCenterRoute(navController: NavHostController) {
    VoucherCenterScreen(
        onNavigateToVoucherHistory = {
            navController.navigate("expiry")
        },
    )
}
