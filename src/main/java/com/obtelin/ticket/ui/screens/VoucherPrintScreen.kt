/*
 * Lets the user pick up to 200 WiFi vouchers and turn them into a printable sheet (PDF through the
 * system print dialog), a shared PDF, an Excel table or a job for an ESC/POS printer. On first
 * composition a launched effect loads the QR script and the ticket list, then pre-selects tickets.
 * The selected id set drives selTickets, which feeds the full sheet HTML and a six-card preview.
 * Filter, search and paging only change what is listed and what the bulk-select actions pick,
 * never the existing selection. The list parts share the screen's state holders. While printing,
 * a state flag blocks selection changes and shows a progress overlay fed by the print job.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.print.EscPosPrinterService
import com.obtelin.ticket.data.print.PdfTicketExporter
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.TicketRepository
import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.ui.components.JpAnim
import com.obtelin.ticket.ui.components.JpLottie
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.print.VoucherDesign
import com.obtelin.ticket.ui.print.VoucherPrintOptions
import com.obtelin.ticket.ui.print.VoucherSheet
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import com.obtelin.ticket.ui.web.printHtml
import java.util.concurrent.CancellationException
import zenrolia.composeapp.generated.resources.Res
import kotlinx.coroutines.launch
import org.koin.compose.currentKoinScope
import org.koin.core.scope.Scope

/**
 * Impression WiFi de plusieurs vouchers. Tirés du routeur (repli sur l'historique local),
 * jusqu'à 200 tickets par impression.
 */
@Composable
fun VoucherPrintScreen() {
    // Each dependency is fetched once per Koin scope, so recompositions reuse the same repository
    // and service instances.
    val scope: Scope = currentKoinScope()
    val ticketRepo = remember(scope) { scope.get<TicketRepository>() }
    val routerRepo = remember(scope) { scope.get<RouterRepository>() }
    val prefs = remember(scope) { scope.get<AppPreferences>() }
    val exporter = remember(scope) { scope.get<PdfTicketExporter>() }
    val escpos = remember(scope) { scope.get<EscPosPrinterService>() }
    val cs = rememberCoroutineScope()

    // The list parts share these holders, so what one part writes the others read. tickets.value
    // also serves as a remember key for plans and selTickets.
    val tickets = remember { mutableStateOf<List<Ticket>>(emptyList()) }
    // Holds ticket ids, not tickets; every path that fills it caps it at 200.
    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    val planFilter = remember { mutableStateOf<String?>(null) }
    val planMenu = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    // A blank stored address becomes null, so the print button gets null rather than an empty
    // string.
    val printer = remember { mutableStateOf(prefs.printerAddress.takeIf { it.isNotBlank() }) }
    val msg = remember { mutableStateOf<String?>(null) }
    val msgOk = remember { mutableStateOf(true) }
    val printing = remember { mutableStateOf(false) }
    val sent = remember { mutableStateOf(0) }
    val total = remember { mutableStateOf(0) }
    // An unknown or outdated stored design name makes valueOf throw, and runCatching falls back to
    // CARD.
    var design by remember { mutableStateOf(runCatching { VoucherDesign.valueOf(prefs.voucherDesign) }.getOrDefault(VoucherDesign.CARD)) }
    var qrJs by remember { mutableStateOf("") }
    val printOptions = remember { mutableStateOf(VoucherPrintOptions(prefs.voucherShowPrice, prefs.voucherCutGuides, prefs.voucherMonochrome, prefs.voucherFooter)) }
    val optionsOpen = remember { mutableStateOf(false) }
    val fileName = remember { mutableStateOf("ObteLin-tickets") }
    val selectionPage = remember { mutableStateOf(0) }
    // Starts true so the empty state shows a loading form and printing stays disabled until the
    // effect's finally block runs.
    val loading = remember { mutableStateOf(true) }

    // Bibliothèque QR locale, chargée depuis les ressources.
    LaunchedEffect(Unit) {
        try {
            // Until this loads, qrJs stays blank and canPrint stays false.
            qrJs = Res.readBytes("files/qrious.min.js").decodeToString()
            // tirage live au routeur, repli sur l'historique local.
            routerRepo.ensureConnected()
            // A failed live fetch falls back to the local history; an exception from
            // ensureConnected skips both and goes to the error message.
            tickets.value = ticketRepo.listTicketsLive().getOrElse { ticketRepo.listTickets() }
            // pré-coche la dernière génération (même horodatage de création).
            selected.value = latestBatchIds(tickets.value)
        } catch (e: CancellationException) {
            // Rethrown so that leaving the screen cancels the effect rather than showing a load
            // error.
            throw e
        } catch (e: Exception) {
            msgOk.value = false
            msg.value = "Chargement impossible : ${e.message ?: ""}"
        } finally {
            loading.value = false
        }
    }

    // profils distincts des tickets chargés (filtre).
    val plans = remember(tickets.value) { tickets.value.map { it.planName }.filter { it.isNotBlank() }.distinct().sorted() }
    // Recomputed on every composition; a null plan filter or a blank query matches every ticket.
    val filtered = tickets.value.filter {
        (planFilter.value == null || it.planName == planFilter.value) &&
            (query.value.isBlank() || it.username.contains(query.value, ignoreCase = true) || it.comment.contains(query.value, ignoreCase = true))
    }
    // Follows the loaded list order, not the click order, so the sheet and the printer get tickets
    // in list order.
    val selTickets = remember(tickets.value, selected.value) {
        tickets.value.filter { it.id in selected.value }
    }

    // Feuille complète pour l'export; l'aperçu est limité à 6 cartes.
    val businessName = prefs.businessName
    val currency = prefs.currency
    val hotspotDns = prefs.hotspotDns
    // Re-rendered whenever the selection, a business preference, the QR script, the design or the
    // options change.
    val sheetHtml = remember(selTickets, businessName, currency, hotspotDns, qrJs, design, printOptions.value) {
        VoucherSheet.render(selTickets, businessName, currency, hotspotDns, qrJs, design, printOptions.value)
    }
    // Keyed on sheetHtml alone; since sheetHtml changes with each of the same inputs, the preview
    // stays in step.
    val previewHtml = remember(sheetHtml) {
        VoucherSheet.render(selTickets.take(6), businessName, currency, hotspotDns, qrJs, design, printOptions.value)
    }
    // Shared by the sheet, PDF and Excel buttons, so none can run with an empty selection or before
    // loading ends.
    val canPrint = selTickets.isNotEmpty() && qrJs.isNotBlank() && !loading.value && !printing.value
    // Rounds up to whole pages of 200 with at least one page: 401 filtered tickets give
    // (401+199)/200 = 3 pages, and 0 gives 1.
    val selectionPageCount = ((filtered.size + 199) / 200).coerceAtLeast(1)
    // A new query or plan filter can shrink the page count, so the page goes back to the first.
    LaunchedEffect(query.value, planFilter.value) { selectionPage.value = 0 }

    Box(Modifier.fillMaxSize()) {
    LazyColumn(modifier = Modifier.fillMaxSize().imePadding(), contentPadding = PaddingValues(ObteLinSpacing.screen), verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
        item { VoucherPrintHeaderItem(selected, tickets) }
        // Choosing a design also saves it to preferences, so the next visit starts with it.
        item {
            TicketWizardChoice(
                "Modèle de ticket",
                ticketDesignLabel(design),
                VoucherDesign.entries.map { TicketWizardOption(it.name, ticketDesignLabel(it)) },
                !printing.value,
            ) { key ->
                design = VoucherDesign.valueOf(key)
                prefs.voucherDesign = key
            }
        }
        item { VoucherPrintOptionsItem(prefs, fileName, optionsOpen, printOptions, ::updateOptions) }
        item { BluetoothPrinterItem(printer) }
        // The page selector appears only when the filtered list is larger than one selection.
        if (filtered.size > 200) {
            item { PageSelectorItem(selectionPageCount, selectionPage, filtered, selected) }
        }
        item {
            SelectionToolbar(
                total = filtered.size,
                selected = selected.value.size,
                onSelectPage = {
                    val from = (selectionPage.value * 200).coerceAtMost(filtered.size)
                    selected.value = filtered.drop(from).take(200).map { it.id }.toSet()
                },
                onSelectLatest = { selected.value = latestBatchIds(tickets.value) },
                onSelectAll = {
                    selected.value = filtered.map { it.id }.take(200).toSet()
                },
                onClear = { selected.value = emptySet() }
            )
        }
        item { PlanFilterItem(plans, planMenu, planFilter, query)(this) }
        item { SavePdfItem(selTickets, sheetHtml, canPrint, fileName, msgOk, msg)(this) }
        item { VoucherPrintActionsItem(sheetHtml, selTickets, canPrint, exporter, fileName, msgOk, msg) }
        item {
            OutlinedButton(
                onClick = {
                    try {
                        // Runs on the UI thread with the user's file name; any exception is turned
                        // into an error banner.
                        exportXlsx(exporter, selTickets, fileName.value)
                        msgOk.value = true; msg.value = "Tableau Excel exporté."
                    } catch (e: Exception) {
                        msgOk.value = false; msg.value = "Export Excel impossible : ${e.message}"
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canPrint,
                shape = MaterialTheme.shapes.medium,
            ) { Text(Strings.tr("Tableau Excel (.xlsx)", "Excel table (.xlsx)")) }
        }
        item { PrintButtonItem(selTickets, cs, escpos, prefs, printer, printing, sent, total, msgOk, msg).content(this) }
        // Shows only the latest message, whether success or error, since each action overwrites
        // msg.
        msg.value?.let { m -> item(content = PrintMessageItem(m, msgOk).content) }
        // Shown both during the initial load and when filters match nothing, with loading telling
        // the two apart.
        if (filtered.isEmpty()) item(content = EmptyTicketsItem(loading).content)
        // Keyed by ticket id, so rows keep their identity when filtering or searching changes
        // positions.
        val rows = TicketItemContent(filtered, selected, printing, msgOk, msg)
        items(filtered.size, key = { i -> filtered[i].id }) { i -> rows(this, i) }
        // Counts the selected tickets found in the loaded list.
        item { SelectionFooter(selected = selTickets.size) }

        if (selTickets.isNotEmpty()) {
            // Aperçu limité à 6 vignettes.
            item { PreviewSection(html = previewHtml) }
        }
    }

        // Pendant l'impression, un voile masque l'écran et affiche l'avancement.
        if (printing.value) {
            // Placed after the LazyColumn in the same Box, so it draws on top and covers the whole
            // list while printing.
            Box(
                Modifier.fillMaxSize().background(ObteLinColors.navyDeep.copy(alpha = 0.7f)),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
                    JpLottie(JpAnim.Cut, modifier = Modifier.size(160.dp))
                    Text(Strings.print, color = ObteLinColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                    // Reads the same sent and total states that the print job updates.
                    Text("${sent.value} / ${total.value} tickets envoyés", color = ObteLinColors.textPrimary)
                }
            }
        }
    }
}

/** The ids of the latest generation (same creation time), at most 200. */
private fun latestBatchIds(tickets: List<Ticket>): Set<String> {
    val latestCreatedAt = tickets.mapNotNull { it.createdAtEpochMs.takeIf { value -> value > 0 } }.maxOrNull()
    return if (latestCreatedAt != null) {
        tickets
            .filter { it.createdAtEpochMs == latestCreatedAt }
            .take(200)
            .map { it.id }
            .toSet()
    } else {
        // With no usable timestamp, the first 200 tickets in list order are pre-selected
        // instead.
        tickets.take(200).map { it.id }.toSet()
    }
}

// Writes each option back to preferences, so the next visit opens with the same settings.
internal fun updateOptions(prefs: AppPreferences, printOptions: MutableState<VoucherPrintOptions>, options: VoucherPrintOptions) {
    printOptions.value = options
    prefs.voucherShowPrice = options.showPrice
    prefs.voucherCutGuides = options.cutGuides
    prefs.voucherMonochrome = options.monochrome
    prefs.voucherFooter = options.footer
}

// Ouvre le dialogue d'impression système avec un nom de document assaini.
internal fun exportDocument(
    html: String,
    docTickets: List<Ticket>,
    fileName: MutableState<String>,
    msgOk: MutableState<Boolean>,
    msg: MutableState<String?>,
) {
    try {
        // Any character other than a letter, digit, hyphen, underscore or space becomes an
        // underscore, so "Mes tickets!" with 12 tickets gives "Mes tickets_-12".
        val safeName = fileName.value.trim().ifBlank { "ObteLin-tickets" }
            .map { c -> if (c.isLetterOrDigit() || c in "-_ ") c else '_' }.joinToString("")
        printHtml(html, "$safeName-${docTickets.size}")
        msgOk.value = true
        msg.value = "Pour créer le fichier PDF, choisissez « Enregistrer au format PDF », puis le dossier de destination dans le dialogue système."
    } catch (e: Exception) {
        msgOk.value = false
        msg.value = "Impossible d’ouvrir l’export : ${e.message ?: ""}"
    }
}

// Does nothing while printing, so the set sent to the printer cannot change mid-job.
internal fun toggle(
    printing: MutableState<Boolean>,
    selected: MutableState<Set<String>>,
    msgOk: MutableState<Boolean>,
    msg: MutableState<String?>,
    id: String,
) {
    if (printing.value) return
    // Only adding is blocked at the cap; removing an id always works.
    if (id !in selected.value && selected.value.size >= 200) {
        msgOk.value = false
        msg.value = "Maximum 200 tickets par impression."
        return
    }
    selected.value = if (id in selected.value) selected.value - id else selected.value + id
}
