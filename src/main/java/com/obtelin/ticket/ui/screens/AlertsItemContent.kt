/*
 * Adds alert cards to a lazy list and formats alert timestamps.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.obtelin.ticket.data.monitor.RouterAlert
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One card per alert, with default keys and content types.
 */
internal fun LazyListScope.alertItems(alerts: List<RouterAlert>) {
    items(alerts) { alert ->
        AlertCard(alert)
    }
}

/**
 * A new formatter is built on every call and uses the default time zone. For example, a timestamp
 * on 5 March at 14:07:09 gives "05.03 14:07:09".
 */
internal fun formatTime(epochMs: Long): String =
    SimpleDateFormat("dd.MM HH:mm:ss", Locale.US).format(Date(epochMs))
