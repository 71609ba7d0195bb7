/*
 * Shows a router's tickets in a scrolling list where the user can search, filter by status,
 * export, print and sell tickets. TicketsScreen wraps TicketListScreen in a key on the active
 * router, so switching routers starts over with fresh state. A LaunchedEffect loads tickets either
 * from the live source or from the local sold register, and a status filter narrows them for
 * display. The list parts (create button, search-and-actions card, ticket rows) share the message,
 * preview, query, printer and source holders; the sections report back through callbacks that set
 * them; a reload is forced by bumping a counter.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.print.EscPosPrinterService
import com.obtelin.ticket.data.print.PdfTicketExporter
import com.obtelin.ticket.data.print.QrPayloadFactory
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.TicketRepository
import com.obtelin.ticket.data.repository.markSupabaseSold
import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.platform.ShareHelper
import com.obtelin.ticket.ui.navigation.LocalActiveRouterId
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import org.koin.compose.koinInject

@Composable
fun TicketsScreen(
    onBack: () -> Unit = {},
    onNewTicket: () -> Unit = {},
    onSettings: () -> Unit = {},
    onOpenPrint: () -> Unit = {},
    onOpenBulk: () -> Unit = {},
) {
    val activeRouterId = LocalActiveRouterId.current
    // When activeRouterId changes, everything remembered inside this block is dropped and created
    // again, including the query, the loaded tickets and the saveable filters, so no data from one
    // router appears under another.
    key(activeRouterId) {
        TicketListScreen(onBack = onBack, onNewTicket = onNewTicket, onSettings = onSettings, onOpenPrint = onOpenPrint, onOpenBulk = onOpenBulk)
    }
}

@Composable
private fun TicketListScreen(
    onBack: () -> Unit,
    onNewTicket: () -> Unit,
    onSettings: () -> Unit = {},
    onOpenPrint: () -> Unit,
    onOpenBulk: () -> Unit,
) {
    // Services come from Koin rather than from parameters, so the public entry point only needs
    // navigation callbacks.
    val repository = koinInject<TicketRepository>()
    val routerRepository = koinInject<RouterRepository>()
    val exporter = koinInject<PdfTicketExporter>()
    val escposPrinter = koinInject<EscPosPrinterService>()
    val qrPayloadFactory = koinInject<QrPayloadFactory>()
    val preferences = koinInject<AppPreferences>()
    val shareHelper = koinInject<ShareHelper>()
    val scope = rememberCoroutineScope()
    // The ticket list is not saveable; after recreation it starts empty and the effect below loads
    // it again.
    var tickets by remember { mutableStateOf<List<Ticket>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // The list parts share these holders, so what one part writes the others read.
    val query = remember { mutableStateOf("") }
    // The filter and source strings survive recreation; "ALL" turns filtering off, and any other
    // value must equal a ticket status enum name.
    val statusFilter = rememberSaveable { mutableStateOf("ALL") }
    val ticketSource = rememberSaveable { mutableStateOf("LIVE") }
    // A blank stored address becomes null, so the parts can treat null as meaning no printer is
    // set.
    val printerAddress = remember { mutableStateOf(preferences.printerAddress.takeIf(String::isNotBlank)) }
    val message = remember { mutableStateOf<String?>(null) }
    val previewText = remember { mutableStateOf<String?>(null) }
    // Bumping the revision restarts the loading effect below.
    val reloadToken = remember { mutableStateOf(0) }
    val activeRouterId = LocalActiveRouterId.current

    // Any change to these keys cancels the running load and starts a new one, so each keystroke in
    // the query restarts the fetch.
    LaunchedEffect(ticketSource.value, activeRouterId, query.value, reloadToken.value) {
        loading = true
        try {
            if (ticketSource.value == "SOLD") {
                tickets = repository.listTickets(query.value)
            } else {
                val result = repository.listTicketsLive(query.value)
                val error = result.exceptionOrNull()
                // listTicketsLive wraps failures in a Result, so a cancellation caught inside it
                // is thrown again here to stop this effect instead of being shown as an error.
                if (error is CancellationException) throw error
                val activeRouter = routerRepository.getActiveRouter()
                // Ignore the result if the active router changed while loading.
                if (activeRouter?.id == activeRouterId) {
                    // If the live call failed, getOrNull is null and the local register is used
                    // instead. On success error is null, so the next line also clears any earlier
                    // message.
                    tickets = result.getOrNull() ?: repository.listTickets(query.value)
                    message.value = error?.let { "Routeur inaccessible : affichage du registre local. ${it.message.orEmpty()}" }
                }
            }
        } catch (error: CancellationException) {
            // CancellationException is an Exception, so without this branch the generic handler
            // below would swallow cancellation and show it as a load error.
            throw error
        } catch (error: Exception) {
            message.value = error.message ?: "Impossible de charger les tickets."
        } finally {
            // Runs on success, failure and cancellation alike, so the spinner state never stays
            // stuck at true.
            loading = false
        }
    }

    // For example, with statusFilter "ALL" all tickets are kept, while any other value keeps only
    // tickets whose status name matches it exactly.
    val visibleTickets = tickets.filter { statusFilter.value == "ALL" || it.status.name == statusFilter.value }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .imePadding(),
        contentPadding = PaddingValues(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        // The header gets both lists, so it can compare the filtered count with the total.
        item { TicketListHeader(visibleTickets = visibleTickets, tickets = tickets, onRefresh = { reloadToken.value++ }) }
        item { TicketListIntro() }
        item { SourceSelector(selected = ticketSource.value, statusFilter = statusFilter.value) { ticketSource.value = it } }
        if (ticketSource.value == "SOLD") item { SoldSourceNotice() }
        item { StatusFilter(selected = statusFilter.value) { statusFilter.value = it } }
        item { BackAction(onBack) }
        item { PrinterSection(address = printerAddress.value, onSettings = onSettings) { printerAddress.value = it } }
        item { TicketListHeaderItem(onNewTicket)(this) }
        item {
            TicketListHeader(
                query = query,
                source = ticketSource.value,
                message = message,
                previewText = previewText,
                printerAddress = printerAddress.value,
                tickets = tickets,
                ticketRepo = repository,
                prefs = preferences,
                shareHelper = shareHelper,
                pdf = exporter,
                printer = escposPrinter,
                scope = scope,
                onRefresh = { reloadToken.value++ },
                onOpenPrint = onOpenPrint,
                onOpenBulk = onOpenBulk,
            )
        }
        // The loading flag lets the empty message tell "still loading" apart from "nothing found".
        if (visibleTickets.isEmpty()) item { ticketListLoadingOrEmpty(loading = loading, source = ticketSource.value) }
        // Ticket ids are used as item keys, so they must be unique within the list.
        val rows = TicketListItem(
            visibleTickets, qrPayloadFactory, preferences, exporter, scope, escposPrinter, repository,
            printerAddress, message, ticketSource, reloadToken,
        )
        items(visibleTickets.size, key = { visibleTickets[it].id }) { index ->
            Column(verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs)) {
            rows(this@items, index)
            TicketSaleAction(
                ticket = visibleTickets[index],
                onSupabaseSell = { id, amount, operator, reference, txId ->
                    scope.launch {
                        repository.markSupabaseSold(id, amount, operator, reference, txId)
                            .onSuccess { updated ->
                                message.value = "Ticket ${updated.id} vendu depuis SUPABASE."
                                // If the source was already LIVE, this assignment changes no
                                // effect key, so the refresh is what actually reloads the list.
                                ticketSource.value = "LIVE"
                                reloadToken.value++
                            }
                            .onFailure { message.value = it.message ?: "Vente SUPABASE impossible." }
                    }
                },
            )
            }
        }
    }

    // The dialog stays open while previewText is non-null; dismissing it or pressing the button
    // sets it back to null.
    previewText.value?.let { text ->
        AlertDialog(
            onDismissRequest = { previewText.value = null },
            confirmButton = { TextButton(onClick = { previewText.value = null }) { Text("Fermer") } },
            title = { Text("Aperçu ReceiptIT settings") },
            text = {
                Text(
                    text = text,
                    style = MaterialTheme.typography.bodyMedium,
                )
            },
        )
    }
}
