/*
 * What the Wi-Fi hub calls and that stood nowhere: its cards (Material 3's elevated card), the
 * cut-corner shape of its status banner and the "seen ... ago" text of a client.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

@Composable
internal fun WifideElevatedCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    ElevatedCard(modifier = modifier, content = content)

/** Corners cut by [cut] dp. */
internal fun WedgeShape(cut: Int): Shape = CutCornerShape(cut.dp)

/** How long ago a client was last seen, from minutes: "à l'instant", "12 min", "3 h", "2 j"; "—" when unknown. */
internal fun signalAge(minutes: Int?): String = when {
    minutes == null -> "—"
    minutes < 1 -> "à l'instant"
    minutes < 60 -> "$minutes min"
    minutes < 24 * 60 -> "${minutes / 60} h"
    else -> "${minutes / (24 * 60)} j"
}
