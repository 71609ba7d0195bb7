/*
 * The hotspot user picked in the global search (route client/{clientId}, where the id is the user's
 * name): its profile, state, uptime, traffic and comment, read from the router.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.HotspotUserInfo
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpEmptyState
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import org.koin.compose.koinInject

/**
 * Looks the user up again whenever clientId changes. A failed read of the router's hotspot users
 * counts as an empty list, so a read error shows the same empty state as a name that is not on the
 * router.
 */
@Composable
fun GlobalSearchClientScreen(clientId: String) {
    val repository: RouterRepository = koinInject()
    var client by remember { mutableStateOf<HotspotUserInfo?>(null) }
    // Separates "not read yet" from "read and not found", so the empty state does not appear while
    // the lookup is still running.
    var loaded by remember { mutableStateOf(false) }
    LaunchedEffect(clientId) {
        // The match is on the exact name. If several users share the name, the first one in the
        // router's list is shown.
        client = repository.hotspotUsers().getOrElse { emptyList() }.firstOrNull { it.name == clientId }
        loaded = true
    }
    Column(Modifier.fillMaxSize().padding(ObteLinSpacing.screen), verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md)) {
        JpScreenHeader(clientId)
        client?.let { c ->
            JpCard {
                Text("${Strings.profile}: ${c.profile}")
                // Only a disabled user gets this line, in the error colour. An enabled user shows
                // nothing here.
                if (c.disabled) Text(Strings.disable, color = MaterialTheme.colorScheme.error)
                if (c.uptime.isNotBlank()) Text("${Strings.uptime}: ${c.uptime}")
                Text("↓${formatBytes(c.bytesIn)} ↑${formatBytes(c.bytesOut)}")
                if (c.comment.isNotBlank()) Text("${Strings.comment}: ${c.comment}")
            }
        }
        // Shown only after the lookup has finished with no match, for example when no user is
        // named clientId or the read failed.
        if (loaded && client == null) JpEmptyState(title = clientId, subtitle = Strings.noData)
    }
}
