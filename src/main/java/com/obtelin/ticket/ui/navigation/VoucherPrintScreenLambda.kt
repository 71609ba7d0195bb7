/*
 * Navigation destination content that shows VoucherPrintScreen and does not read the back stack
 * entry passed in.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.obtelin.ticket.ui.screens.VoucherPrintScreen

internal val VoucherPrintScreenLambda: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    VoucherPrintScreen()
}
