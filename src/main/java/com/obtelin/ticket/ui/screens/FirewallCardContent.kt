/*
 * Draws a card of firewall rules, each rule a map of string keys, with a reload button and one
 * switch per rule. The list, error text and address list live in MutableState holders owned by the
 * caller, and drawing reads rules.value so Compose redraws whenever that holder changes. Both
 * actions hand the same scope, repository and state holders to reload and setRuleEnabled,
 * so any change they make shows up on the next redraw. The instance is called like a function from
 * inside a column-based layout.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.components.JpStatusChip
import com.obtelin.ticket.ui.components.JpStatusKind
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Card de reglas de firewall dentro de [FirewallScreen]. El switch de cada regla la
 * habilita/deshabilita vía RouterRepository.
 */
internal class FirewallCardContent(
    private val scope: CoroutineScope,
    private val repository: RouterRepository,
    private val rules: MutableState<List<Map<String, String>>>,
    private val error: MutableState<String?>,
    private val addrList: MutableState<List<Map<String, String>>>,
) {
    @Composable
    operator fun invoke(jpCard: ColumnScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            JpSectionHeader(Strings.firewallRules)
            // Keyed on scope and repository, so one lambda is reused across redraws and rebuilt
            // only when either changes; it reads the state holders through the class fields.
            val firewallReload = remember(scope, repository) {
                { reload(scope, repository, rules, error, addrList) }
            }
            OutlinedButton(
                onClick = firewallReload,
                shape = MaterialTheme.shapes.medium,
            ) { Text(Strings.reload, maxLines = 1, softWrap = false) }
        }
        if (rules.value.isEmpty()) {
            Text(Strings.noData, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // A row without ".id" is skipped because the switch needs that id to target the rule.
        rules.value.forEach { row ->
            val id = row[".id"] ?: return@forEach
            // Only the exact string "true" counts as disabled, so a missing key or any other value
            // draws the rule as enabled.
            val disabled = row["disabled"] == "true"
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = ObteLinSpacing.xxs),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Missing keys fall back to "?", so a map with only chain=forward draws
                        // "forward → ?".
                        Text(
                            "${row["chain"] ?: "?"} → ${row["action"] ?: "?"}",
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.SemiBold,
                        )
                        row["protocol"]?.let { proto ->
                            JpStatusChip(label = proto, kind = JpStatusKind.Neutral)
                        }
                    }
                    val tail = listOfNotNull(
                        row["src-address"]?.let { "src $it" },
                        row["dst-address"]?.let { "dst $it" },
                        row["dst-port"]?.let { "port $it" },
                        row["comment"]?.takeIf { it.isNotBlank() },
                    ).joinToString("  •  ")
                    // The tail is empty only when all four fields are absent or the comment is
                    // blank, and then no second line is drawn.
                    if (tail.isNotBlank()) {
                        Text(
                            tail,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Keyed on id as well, so each row's lambda stays tied to its own rule; the work
                // runs in a coroutine on the given scope, so the click handler returns at once.
                val firewallToggle: (Boolean) -> Unit = remember(scope, repository, id) {
                    { checked: Boolean ->
                        scope.launch {
                            setRuleEnabled(repository, id, checked, scope, rules, error, addrList)
                        }
                    }
                }
                // The switch has no local state: it shows the inverse of "disabled" and only moves
                // once rules.value changes; the value passed to the toggle is the requested
                // enabled state.
                Switch(
                    checked = !disabled,
                    onCheckedChange = firewallToggle,
                )
            }
        }
    }
}
