/*
 * The sections of the ticket list above the rows, as TicketsScreen lays them out: the count header
 * with its refresh, a line of introduction, the LIVE / SOLD source choice with the SOLD notice, the
 * status filter, the back action and the printer picker. Under each row, TicketSaleAction records
 * a sale paid outside the router. Each section gets values and reports through callbacks; the
 * screen owns the state.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.domain.model.TicketStatus
import com.obtelin.ticket.ui.components.BluetoothPrinterBar
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.components.JpTextField
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

/** Title with the shown count against the loaded one ("3 / 5"), and a refresh button. */
@Composable
internal fun TicketListHeader(visibleTickets: List<Ticket>, tickets: List<Ticket>, onRefresh: () -> Unit) {
    JpScreenHeader(
        title = Strings.tickets,
        subtitle = "${visibleTickets.size} / ${tickets.size}",
        trailing = {
            IconButton(onClick = onRefresh) { Icon(Icons.Default.Refresh, contentDescription = Strings.tr("Actualiser", "Refresh")) }
        },
    )
}

@Composable
internal fun TicketListIntro() {
    Text(
        Strings.tr(
            "Les tickets du routeur actif : cherchez, filtrez, imprimez, exportez ou enregistrez une vente.",
            "The active router's tickets: search, filter, print, export or record a sale.",
        ),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** LIVE reads the router, SOLD this phone's register; a status filter other than ALL is recalled beside. */
@Composable
internal fun SourceSelector(selected: String, statusFilter: String, onSelect: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
        FilterChip(selected == "LIVE", { onSelect("LIVE") }, { Text(Strings.tr("Routeur (direct)", "Router (live)")) })
        FilterChip(selected == "SOLD", { onSelect("SOLD") }, { Text(Strings.tr("Vendus (registre)", "Sold (register)")) })
    }
    if (statusFilter != "ALL") {
        Text(
            Strings.tr("Filtre : ", "Filter: ") + statusLabel(statusFilter),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
internal fun SoldSourceNotice() {
    Text(
        Strings.tr(
            "Registre des ventes de ce téléphone : il peut différer de ce que le routeur contient.",
            "This phone's sales register: it may differ from what the router holds.",
        ),
        color = ObteLinColors.amber,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** "ALL" or a ticket status name. */
@Composable
internal fun StatusFilter(selected: String, onSelect: (String) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
        (listOf("ALL") + TicketStatus.entries.map { it.name }).forEach { status ->
            FilterChip(selected == status, { onSelect(status) }, { Text(statusLabel(status)) })
        }
    }
}

private fun statusLabel(status: String): String = when (status) {
    "ACTIVE" -> Strings.statusAvailable
    "USED" -> Strings.statusUsed
    "EXPIRED" -> Strings.statusExpired
    "INVALIDATED" -> Strings.statusInvalidated
    else -> Strings.tr("Tous", "All")
}

@Composable
internal fun BackAction(onBack: () -> Unit) {
    OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium) { Text(Strings.back) }
}

/** The Bluetooth printer picker; [onSettings] opens the app's settings. */
@Composable
internal fun PrinterSection(address: String?, onSettings: () -> Unit, onChange: (String?) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs)) {
        BluetoothPrinterBar(selectedAddress = address, onSelected = onChange)
        TextButton(onClick = onSettings) { Text(Strings.tr("Paramètres", "Settings")) }
    }
}

/**
 * "Sell" under a ticket: opens a small form for the amount paid (the ticket's price to start
 * with), the payment operator, its reference and transaction id, then hands them to
 * [onSupabaseSell].
 */
@Composable
internal fun TicketSaleAction(ticket: Ticket, onSupabaseSell: (String, Double, String, String, String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    var amount by remember { mutableStateOf(trimNum(ticket.price)) }
    var operator by remember { mutableStateOf("") }
    var reference by remember { mutableStateOf("") }
    var txId by remember { mutableStateOf("") }
    if (!open) {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium) {
            Text(Strings.tr("Vendre ${ticket.username}", "Sell ${ticket.username}"))
        }
        return
    }
    JpCard {
        Text(Strings.tr("Vente de ${ticket.username}", "Sale of ${ticket.username}"), style = MaterialTheme.typography.titleSmall)
        JpTextField(amount, { amount = it }, Strings.tr("Montant payé", "Amount paid"), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
        JpTextField(operator, { operator = it }, Strings.operator)
        JpTextField(reference, { reference = it }, Strings.tr("Référence", "Reference"))
        JpTextField(txId, { txId = it }, Strings.tr("N° de transaction", "Transaction id"))
        Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
            TextButton(onClick = { open = false }) { Text(Strings.cancel) }
            TextButton(
                onClick = { open = false; onSupabaseSell(ticket.id, amount.toDoubleOrNull() ?: 0.0, operator, reference, txId) },
                enabled = amount.toDoubleOrNull() != null,
            ) { Text(Strings.tr("Enregistrer la vente", "Record the sale")) }
        }
    }
}
