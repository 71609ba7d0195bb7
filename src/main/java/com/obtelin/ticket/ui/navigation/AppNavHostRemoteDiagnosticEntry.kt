/*
 * Renders the remote diagnostic screen as route content, with a back action that navigates forward
 * to the remote route.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.obtelin.ticket.ui.screens.RemoteDiagnosticScreen

/** Remote diagnostic entry — emits [RemoteDiagnosticScreen]. */
internal class AppNavHostRemoteDiagnosticEntry(private val navController: NavHostController) :
    @Composable
        (AnimatedContentScope.(NavBackStackEntry) -> Unit) {
    /**
     * onBack calls navigate rather than popBackStack, so each press adds another remote entry on
     * top instead of returning to an earlier one.
     */
    @Composable
    override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        RemoteDiagnosticScreen(
            onBack = { navController.navigate("remote") },
        )
}
