/*
 * Fixed spacing scale in dp, from 4.dp to 32.dp.
 */
package com.obtelin.ticket.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object ObteLinSpacing {
    val xxs: Dp = 4.dp
    val xs: Dp = 8.dp
    val sm: Dp = 12.dp
    val md: Dp = 16.dp
    val lg: Dp = 20.dp
    val xl: Dp = 24.dp
    val xxl: Dp = 32.dp
    /**
     * screen has the same 20.dp value as lg.
     */
    val screen: Dp = 20.dp

    // Other names the screens use for the same scale.
    val cardPadding: Dp = md
    @get:JvmName("smCaps") val Sm: Dp = sm
    @get:JvmName("xsCaps") val Xs: Dp = xs
    @get:JvmName("mdCaps") val Md: Dp = md
    @get:JvmName("screenCaps") val Screen: Dp = screen
}
