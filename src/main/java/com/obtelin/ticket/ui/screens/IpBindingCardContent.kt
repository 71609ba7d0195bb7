/*
 * Renders one IP/MAC binding as a card: a coloured dot, a title and detail line built from the
 * binding's string map, an enable switch, and edit and delete buttons. The constructor captures
 * the binding and the screen's shared states, and Content draws them. The click handlers come from
 * toggleAction, editAction and deleteAction, which receive those same state holders. Content is a
 * ColumnScope extension, so it must be called inside a Column, where its two rows stack
 * vertically.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.hotspot.IpBindingRules
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings

import kotlinx.coroutines.CoroutineScope

/**
 * Contenu d'une carte de liaison IP/MAC de [IpBindingsScreen] : pastille de type,
 * libellés, interrupteur d'activation et actions modifier/supprimer.
 * Les paramètres de contenu (actions et états) sont capturés en constructeur et
 * rendus via [Content].
 */
internal class IpBindingCardContent(
    private val disabled: Boolean,
    private val type: IpBindingRules.Type,
    private val map: Map<String, String>,
    private val scope: CoroutineScope,
    private val repository: RouterRepository,
    private val message: MutableState<Pair<Boolean, String>?>,
    private val loading: MutableState<Boolean>,
    private val rows: MutableState<List<Map<String, String>>>,
    private val seen: MutableState<List<SeenDevice>>,
    private val servers: MutableState<List<String>>,
    private val editing: MutableState<Pair<String?, IpBindingRules.Draft>?>,
    private val toDelete: MutableState<Map<String, String>?>,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The dot takes the outline colour when the binding is disabled, and otherwise
            // typeColor(type), so the type colour only shows on active bindings.
            Box(
                modifier = Modifier.size(10.dp).clip(CircleShape)
                    .background(if (disabled) MaterialTheme.colorScheme.outline else typeColor(type)),
            )
            Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                // The title falls back in order: a non-blank comment, then a non-blank
                // mac-address, then address even if blank, then an empty string. With comment ""
                // and mac-address "M", the title is "M".
                Text(
                    map["comment"]?.takeIf { it.isNotBlank() } ?: map["mac-address"]?.takeIf { it.isNotBlank() } ?: map["address"] ?: "",
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                val line = listOfNotNull(
                    type.label,
                    map["mac-address"]?.takeIf { it.isNotBlank() },
                    map["address"]?.takeIf { it.isNotBlank() },
                    map["to-address"]?.takeIf { it.isNotBlank() }?.let { "→ $it" },
                    map["server"]?.takeIf { it != "all" },
                ).joinToString(" · ")
                Text(line, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The switch is on when the binding is not disabled.
            Switch(
                checked = !disabled,
                onCheckedChange = remember(map, scope, repository) {
                    toggleAction(map, scope, repository, message, loading, rows, seen, servers)
                },
            )
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The edit handler is keyed on map and type, so it always edits the binding currently
            // shown.
            OutlinedButton(
                onClick = remember(map, type) { editAction(map, type, editing) },
            ) { Text(Strings.tr("Modifier", "Edit"), maxLines = 1) }
            // The delete handler is keyed on map alone, so it is rebuilt whenever the card shows a
            // different binding.
            TextButton(
                onClick = remember(map) { deleteAction(map, toDelete) },
            ) { Text(Strings.tr("Supprimer", "Delete"), maxLines = 1) }
        }
    }
}
