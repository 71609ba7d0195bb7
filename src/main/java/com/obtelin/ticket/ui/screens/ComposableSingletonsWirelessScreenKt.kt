/*
 * Holds two Compose lambdas for the wireless screen: one draws a hint text, and one draws a single
 * client row from a map of string fields. The row lambda reads optional keys, falls back when they
 * are missing, and colors a status chip from the signal value read as dBm. Its second parameter is
 * ignored.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.obtelin.ticket.ui.components.JpStatusChip
import com.obtelin.ticket.ui.components.JpStatusKind
import com.obtelin.ticket.ui.i18n.Strings

/**
 * Composable lambdas of the wireless screen, kept as singletons so they are
 * reused across recompositions.
 */
object `ComposableSingletons$WirelessScreenKt` {

    /** Hint text shown on the wireless screen. */
    internal val `lambda$-647870976`: @Composable (() -> Unit) -> Unit = {
        Text(
            text = Strings.wirelessHint,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium)
    }

    /** One row of a wireless client: MAC or comment, interface and uptime, signal chip. */
    internal val `lambda$-1214319569`: @Composable (Map<String, String>, () -> Unit) -> Unit = { row, _ ->
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Weight 1f gives this column all the width the chip leaves free, so the chip stays at
            // the right edge.
            Column(modifier = Modifier.weight(1f)) {
                // The MAC address wins over the comment, and "?" appears only when neither key
                // exists.
                val primaryLabel = row["mac-address"] ?: row["comment"] ?: "?"
                Text(
                    text = primaryLabel,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold
                )
                // Missing or blank fields are dropped before joining. With only interface "wlan1"
                // the result is "wlan1" with no separator, and with neither field it is an empty
                // string.
                val detail = listOfNotNull(
                    row["interface"]?.takeIf { it.isNotBlank() },
                    row["uptime"]?.takeIf { it.isNotBlank() }?.let { "${Strings.uptime} $it" },
                ).joinToString("  •  ")
                Text(
                    text = detail,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // "signal-strength" is preferred over "signal", and no chip is drawn when both are
            // absent or blank.
            val signal = row["signal-strength"] ?: row["signal"]
            if (!signal.isNullOrBlank()) {
                // The number before "@" is taken as dBm to pick the chip color.
                val dbm = signal.substringBefore("@").trim().toIntOrNull()
                // For example, "-70@6Mbps" gives -70, which is below -65 but at least -78, so
                // Warning. "-80" gives Error, and text that is not a number gives Neutral.
                val kind = when {
                    dbm == null -> JpStatusKind.Neutral
                    dbm >= -65 -> JpStatusKind.Active
                    dbm >= -78 -> JpStatusKind.Warning
                    else -> JpStatusKind.Error
                }
                // The chip shows the raw signal text, including anything after "@".
                JpStatusChip(text = "${Strings.signal} $signal", kind = kind)
            }
        }
    }
}
