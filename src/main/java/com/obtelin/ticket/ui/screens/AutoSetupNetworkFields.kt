/*
 * Renders the local-network addressing section inside a column: bridge name, gateway and DHCP
 * start/end fields, all backed by caller-owned MutableState so edits live in the caller and
 * trigger recomposition here. Every input is filtered as it is typed. The bridge and gateway
 * fields show an error when the audit has no LAN bridge or no LAN address. The pool placeholders
 * and the capacity line are recomputed from the current gateway on each recomposition, so blank
 * pool fields follow the gateway as it changes.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.setup.RouterAutoSetup
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors

/** Adressage du réseau local : nom du pont, passerelle et plage DHCP. */
@Composable
fun ColumnScope.AutoSetupNetworkFields(
    audit: RouterAutoSetup.Audit,
    bridgeName: MutableState<String>,
    gateway: MutableState<String>,
    poolStart: MutableState<String>,
    poolEnd: MutableState<String>,
) {
    JpSectionHeader(Strings.tr("Adressage du réseau local", "Local addressing"))
    Field(bridgeName.value,
        Strings.tr("Nom du pont", "Bridge name"),
        isError = audit.lanBridge == null) {
        // Keeps only letters, digits, '-' and '_', cut to 20 characters, so a pasted "br lan!"
        // becomes "brlan".
        bridgeName.value = it.filter { c -> c.isLetterOrDigit() || c == '-' || c == '_' }
            .take(20)
    }
    Field(gateway.value,
        Strings.tr("Passerelle (${RouterAutoSetup.subnetOf(gateway.value)})",
            "Gateway"),
        KeyboardType.Uri, isError = audit.lanAddress == null) {
        gateway.value = it.filter { c -> c.isDigit() || c == '.' }.take(15)
    }
    // Plage DHCP : valeurs par défaut déduites de la passerelle, ajustables.
    val (defStart, defEnd) = RouterAutoSetup.defaultPool(gateway.value)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top) {
        OutlinedTextField(
            value = poolStart.value,
            onValueChange = { poolStart.value = it.filter { c -> c.isDigit() || c == '.' }.take(15) },
            modifier = Modifier.weight(1f),
            label = { Text(Strings.tr("DHCP début", "DHCP start")) },
            placeholder = { Text(defStart) },
            singleLine = true,
        )
        OutlinedTextField(
            value = poolEnd.value,
            onValueChange = { poolEnd.value = it.filter { c -> c.isDigit() || c == '.' }.take(15) },
            modifier = Modifier.weight(1f),
            label = { Text(Strings.tr("DHCP fin", "DHCP end")) },
            placeholder = { Text(defEnd) },
            singleLine = true,
        )
    }
    // Capacité de la plage, avec les valeurs par défaut pour les champs vides.
    val effectiveStart = poolStart.value.ifBlank { defStart }
    val effectiveEnd = poolEnd.value.ifBlank { defEnd }
    // Blank pool fields fall back to the defaults, so a capacity is shown even before the user
    // enters any range.
    val capacity = RouterAutoSetup.poolSize(effectiveStart, effectiveEnd)
    Text(Strings.tr("Capacité : $capacity appareils simultanés", "Capacity: $capacity devices"),
        color = ObteLinColors.Cyan, style = MaterialTheme.typography.bodySmall)
}
