/*
 * Animates the scroll state back to its top and suspends until the animation ends.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.ScrollState

internal suspend fun scrollToStart(scroll: ScrollState) {
    scroll.animateScrollTo(0)
}
