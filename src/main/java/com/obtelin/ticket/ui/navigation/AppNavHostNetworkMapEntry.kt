/*
 * Renders the network map as route content and hands the chosen device URL to the browser route
 * through saved state.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.obtelin.ticket.ui.screens.NetworkMapScreen

/**
 * Network map entry — emits [NetworkMapScreen] pushing the per-device WebFig URL onto
 * the savedStateHandle and navigating to the browser route.
 */
internal class AppNavHostNetworkMapEntry(private val navController: NavHostController) {
    /**
     * The URL is stored before navigate, while currentBackStackEntry is still the map's entry;
     * afterwards it would be the browser's. So the value sits one entry below the browser, and if
     * no entry exists the set is skipped but navigation still runs.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        NetworkMapScreen(
            onOpenUrl = { url ->
                navController.currentBackStackEntry
                    ?.savedStateHandle
                    ?.set("webfig_url", url)
                navController.navigate("browser")
            },
        )
}
