/*
 * Holds one confetto's x position, delay, color, size and spin values as immutable fields.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.ui.graphics.Color

private data class Confetto(
    val x: Float, val delay: Int, val color: Color, val size: Float, val spin: Float,
)
