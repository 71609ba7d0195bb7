/*
 * Navigation destination content that renders NamedAccountsScreen; the NavBackStackEntry parameter
 * is not read, so no route arguments reach it.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.obtelin.ticket.ui.screens.NamedAccountsScreen

internal val NamedAccountsScreenLambda: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    NamedAccountsScreen()
}
