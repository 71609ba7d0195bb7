/*
 * Supplies the fleet route's content: an instance stands in for the composable lambda a navigation
 * route takes and renders FleetScreen, whose three callbacks drive navController.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.screens.FleetScreen

/** Fleet entry — shows [FleetScreen]. */
internal class AppNavHostFleetEntry(
    private val navController: NavHostController,
    private val cloudSession: CloudSession,
    private val repo: RouterRepository,
) :
    @Composable
        ((AnimatedContentScope, NavBackStackEntry) -> Unit) {
    /**
     * Scope and entry are never read. cloudSession and repo are kept only to hand to
     * goSetupOrUpgrade; dashboard and remote go through goTo rather than plain navigate.
     */
    @Composable
    override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        FleetScreen(
            onOpenRouter = { navController.goTo("dashboard") },
            onAddRouter = {
                goSetupOrUpgrade(cloudSession, repo, navController)
            },
            onManage = { navController.goTo("remote") },
        )
}
