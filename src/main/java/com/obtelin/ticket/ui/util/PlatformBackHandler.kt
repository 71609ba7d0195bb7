/*
 * Intercepts the system back gesture while enabled and runs onBack instead.
 */
package com.obtelin.ticket.ui.util

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

@Composable
fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) {
    BackHandler(enabled = enabled, onBack = onBack)
}
