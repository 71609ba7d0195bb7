/*
 * What the Wi-Fi hub calls and that stood nowhere: the "seen ... ago" text of a client.
 */
package com.obtelin.ticket.ui.screens

/** How long ago a client was last seen, from minutes: "à l'instant", "12 min", "3 h", "2 j"; "—" when unknown. */
internal fun signalAge(minutes: Int?): String = when {
    minutes == null -> "—"
    minutes < 1 -> "à l'instant"
    minutes < 60 -> "$minutes min"
    minutes < 24 * 60 -> "${minutes / 60} h"
    else -> "${minutes / (24 * 60)} j"
}
