/*
 * Connects the notification center screen to navigation, turning its only callback into a push of
 * the "expired_log" route onto the back stack.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import com.obtelin.ticket.ui.screens.NotificationCenterScreen

@Composable
internal fun NotificationCenterRoute(navController: NavHostController) {
    NotificationCenterScreen(
        onNavigateToExpiredLog = {
            navController.navigate("expired_log")
        },
    )
}
