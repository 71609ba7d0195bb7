/*
 * Renders the remote diagnostic screen as route content (called with the destination's scope and
 * entry), with a remote access action that navigates forward to the remote route.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.obtelin.ticket.ui.screens.RemoteDiagnosticScreen

/** Remote diagnostic entry — emits [RemoteDiagnosticScreen]. */
internal class AppNavHostRemoteDiagnosticEntry(private val navController: NavHostController) {
    /**
     * The remote access button calls navigate rather than popBackStack, so each press adds another
     * remote entry on top instead of returning to an earlier one.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        RemoteDiagnosticScreen(
            onOpenRemoteAccess = { navController.navigate("remote") },
        )
}
