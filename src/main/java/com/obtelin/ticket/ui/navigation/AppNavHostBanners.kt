/*
 * Banners drawn above the routes: one while the active router does not answer, one while the cloud
 * session carries a warning.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.ui.i18n.Strings

/**
 * The banner holds no state; a retry tap only calls onRetry, and the caller decides what a retry
 * does.
 */
@Composable
internal fun OfflineBanner(onRetry: () -> Unit) {
    // fillMaxWidth makes the error-coloured strip span the whole width above the route, not just
    // the width of its text.
    Surface(color = MaterialTheme.colorScheme.errorContainer, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // With weight(1f) the message takes the space the button leaves, so the Retry button
            // stays at the trailing edge whatever the text length.
            Text(Strings.RouterOfflineShort, color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
            TextButton(onClick = onRetry) { Text(Strings.retry) }
        }
    }
}

/**
 * While busy is true, a spinner takes the place of the Retry button, so a second retry cannot
 * start while one is running. Close stays available in both states.
 */
@Composable
internal fun SessionBanner(message: String, busy: Boolean, onRetry: () -> Unit, onDismiss: () -> Unit) {
    Surface(color = MaterialTheme.colorScheme.tertiaryContainer, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(message, color = MaterialTheme.colorScheme.onTertiaryContainer, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
            // The 18dp spinner with a 2dp stroke keeps the row about as tall as its small text and
            // buttons.
            if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            else TextButton(onClick = onRetry) { Text(Strings.retry) }
            TextButton(onClick = onDismiss) { Text(Strings.tr("Fermer", "Close")) }
        }
    }
}
