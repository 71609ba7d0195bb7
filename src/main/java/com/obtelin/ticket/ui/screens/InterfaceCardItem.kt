/*
 * Renders a card listing network interfaces, each row showing a status dot, the name, the current
 * down and up rates, and an on/off switch. The rows are read from the shared interfaces state
 * during composition, so replacing that list recomposes the card. Toggling a switch launches
 * disconnectSession in the caller's coroutine scope with the repository, the row and the error
 * state.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All four fields are owned by the caller and shared with it; this class only reads interfaces and
 * passes error along.
 */
internal class InterfaceCardItem(
    private val interfaces: MutableState<List<IfaceRow>>,
    private val scope: CoroutineScope,
    private val repo: RouterRepository,
    private val error: MutableState<String?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        JpCard {
            JpSectionHeader(
                "${Strings.interfaces} (${interfaces.value.size})",
            )
            interfaces.value.forEach { nic ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = ObteLinSpacing.xxs),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The disabled check comes first, so an interface that is disabled but
                        // still reports running shows the muted colour, not the success colour.
                        val dotColor = when {
                            nic.disabled -> ObteLinColors.textMuted
                            nic.running -> ObteLinColors.success
                            else -> ObteLinColors.error
                        }
                        StatusDot(dotColor)
                        Column {
                            Text(
                                nic.name,
                                fontWeight = FontWeight.SemiBold,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                            Text(
                                "↓ ${formatBytes(nic.down)}/s   ↑ ${formatBytes(nic.up)}/s",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    // The switch is on when the interface is not disabled; nothing in this lambda
                    // writes interfaces, so its position changes only when that list is replaced.
                    Switch(
                        checked = !nic.disabled,
                        onCheckedChange = { enable ->
                            scope.launch {
                                // The enable value is the switch's new position, where true means
                                // switching the interface on.
                                disconnectSession(repo, nic, enable, error)
                            }
                        }
                    )
                }
            }
        }
    }
}
