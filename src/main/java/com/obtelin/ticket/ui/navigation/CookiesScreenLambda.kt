/*
 * Maps a destination to CookiesScreen through an AnimatedContentScope extension invoke, calling
 * the screen bare and ignoring the supplied NavBackStackEntry.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.obtelin.ticket.ui.screens.CookiesScreen

internal object CookiesScreenLambda {
@Composable
operator fun AnimatedContentScope.invoke(
                                                                 it: NavBackStackEntry,
) { CookiesScreen(); }
}
