/*
 * Shows a router's tickets in a scrolling list where the user can search, filter by status,
 * export, print and sell tickets. TicketsScreen wraps TicketListScreen in a key on the active
 * router, so switching routers starts over with fresh state. A LaunchedEffect loads tickets either
 * from the live source or from the local sold register, and a status filter narrows them for
 * display. Child sections report back through callbacks that set the shared message, preview,
 * query, printer and source state; a reload is forced by bumping a counter.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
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
) {
    val activeRouterId = LocalActiveRouterId.current
    // When activeRouterId changes, everything remembered inside this block is dropped and created
    // again, including the query, the loaded tickets and the saveable filters, so no data from one
    // router appears under another.
    key(activeRouterId) {
        TicketListScreen(onBack = onBack, onNewTicket = onNewTicket, onSettings = onSettings)
    }
}

@Composable
private fun TicketListScreen(
    onBack: () -> Unit,
    onNewTicket: () -> Unit,
    onSettings: () -> Unit = {},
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
    var query by remember { mutableStateOf("") }
    // The filter and source strings survive recreation; "ALL" turns filtering off, and any other
    // value must equal a ticket status enum name.
    var statusFilter by rememberSaveable { mutableStateOf("ALL") }
    var ticketSource by rememberSaveable { mutableStateOf("LIVE") }
    // A blank stored address becomes null, so children can treat null as meaning no printer is
    // set.
    var printerAddress by remember { mutableStateOf(preferences.getPrinterAddress().takeIf(String::isNotBlank)) }
    var message by remember { mutableStateOf<String?>(null) }
    var previewText by remember { mutableStateOf<String?>(null) }
    var reloadToken by remember { mutableStateOf(0) }
    val activeRouterId = LocalActiveRouterId.current

    // Bumping the token restarts the loading effect below.
    fun refresh() {
        reloadToken++
    }

    // Any change to these keys cancels the running load and starts a new one, so each keystroke in
    // the query restarts the fetch.
    LaunchedEffect(ticketSource, activeRouterId, query, reloadToken) {
        loading = true
        try {
            if (ticketSource == "SOLD") {
                tickets = repository.listTickets(query)
            } else {
                val result = repository.listTicketsLive(query)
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
                    tickets = result.getOrNull() ?: repository.listTickets(query)
                    message = error?.let { "Routeur inaccessible : affichage du registre local. ${it.message.orEmpty()}" }
                }
            }
        } catch (error: CancellationException) {
            // CancellationException is an Exception, so without this branch the generic handler
            // below would swallow cancellation and show it as a load error.
            throw error
        } catch (error: Exception) {
            message = error.message ?: "Impossible de charger les tickets."
        } finally {
            // Runs on success, failure and cancellation alike, so the spinner state never stays
            // stuck at true.
            loading = false
        }
    }

    // For example, with statusFilter "ALL" all tickets are kept, while any other value keeps only
    // tickets whose status name matches it exactly.
    val visibleTickets = tickets.filter { statusFilter == "ALL" || it.status.name == statusFilter }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .imePadding(),
        contentPadding = PaddingValues(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        // The header gets both lists, so it can compare the filtered count with the total.
        item { TicketListHeader(visibleTickets = visibleTickets, tickets = tickets, onRefresh = { refresh() }) }
        item { TicketListIntro() }
        item { SourceSelector(selected = ticketSource, statusFilter = statusFilter) { ticketSource = it } }
        if (ticketSource == "SOLD") item { SoldSourceNotice() }
        item { StatusFilter(selected = statusFilter) { statusFilter = it } }
        item { BackAction(onBack) }
        item { PrinterSection(address = printerAddress) { printerAddress = it } }
        item {
            ExportSection(
                tickets = tickets,
                query = query,
                onQueryChange = { query = it },
                source = ticketSource,
                printerAddress = printerAddress,
                repository = repository,
                exporter = exporter,
                printer = escposPrinter,
                preferences = preferences,
                shareHelper = shareHelper,
                onNewTicket = onNewTicket,
                onSettings = onSettings,
                onPreview = { previewText = it },
                onRefresh = { refresh() },
                onMessage = { message = it },
                onExport = { result, successMessage ->
                    scope.launch {
                        // The success text is used when the Result succeeded, and otherwise the
                        // exception message or a fixed fallback.
                        message = result.fold({ successMessage }) { it.message ?: "Export impossible." }
                    }
                },
            )
        }
        // The loading flag lets the empty message tell "still loading" apart from "nothing found".
        if (visibleTickets.isEmpty()) item { EmptyTicketsMessage(loading = loading, source = ticketSource) }
        // Ticket ids are used as item keys, so they must be unique within the list.
        items(visibleTickets, key = { it.id }) { ticket ->
            TicketRow(
                ticket = ticket,
                qrPayloadFactory = qrPayloadFactory,
                exporter = exporter,
                printer = escposPrinter,
                preferences = preferences,
                printerAddress = printerAddress,
                onPrinterChange = { printerAddress = it },
                onSupabaseSell = { id, amount, operator, reference, txId ->
                    scope.launch {
                        repository.markSupabaseSold(id, amount, operator, reference, txId)
                            .onSuccess { updated ->
                                message = "Ticket ${updated.id} vendu depuis SUPABASE."
                                // If the source was already LIVE, this assignment changes no
                                // effect key, so the refresh call is what actually reloads the
                                // list.
                                ticketSource = "LIVE"
                                refresh()
                            }
                            .onFailure { message = it.message ?: "Vente SUPABASE impossible." }
                    }
                },
                onMessage = { message = it },
            )
        }
    }

    // The dialog stays open while previewText is non-null; dismissing it or pressing the button
    // sets it back to null.
    previewText?.let { text ->
        AlertDialog(
            onDismissRequest = { previewText = null },
            confirmButton = { TextButton(onClick = { previewText = null }) { Text("Fermer") } },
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
