/*
 * Lets the user pick up to 200 WiFi vouchers and turn them into a printable sheet, an Excel table
 * or a job for an ESC/POS printer. On first composition a launched effect loads the QR script and
 * the ticket list, then pre-selects tickets. The selected id set drives selTickets, which feeds
 * the full sheet HTML and a six-card preview. Filter, search and paging only change what is listed
 * and what the bulk-select actions pick, never the existing selection. While printing, a state
 * flag blocks selection changes and shows a progress overlay fed by the printer callback.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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

    // Kept as a plain MutableState rather than a delegate, so tickets.value can serve as a
    // remember key for plans and selTickets.
    val tickets = remember { mutableStateOf<List<Ticket>>(emptyList()) }
    // Holds ticket ids, not tickets; every path that fills it caps it at 200.
    var selected by remember { mutableStateOf<Set<String>>(emptySet()) }
    var planFilter by remember { mutableStateOf<String?>(null) }
    var planMenu by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // A blank stored address becomes null, so the print section gets null rather than an empty
    // string.
    var printer by remember { mutableStateOf(prefs.printerAddress.takeIf { it.isNotBlank() }) }
    var msg by remember { mutableStateOf<String?>(null) }
    var msgOk by remember { mutableStateOf(true) }
    var printing by remember { mutableStateOf(false) }
    var sent by remember { mutableStateOf(0) }
    var total by remember { mutableStateOf(0) }
    // An unknown or outdated stored design name makes valueOf throw, and runCatching falls back to
    // CARD.
    var design by remember { mutableStateOf(runCatching { VoucherDesign.valueOf(prefs.voucherDesign) }.getOrDefault(VoucherDesign.CARD)) }
    var qrJs by remember { mutableStateOf("") }
    var printOptions by remember { mutableStateOf(VoucherPrintOptions(prefs.voucherShowPrice, prefs.voucherCutGuides, prefs.voucherMonochrome, prefs.voucherFooter)) }
    var optionsOpen by remember { mutableStateOf(false) }
    var fileName by remember { mutableStateOf("ObteLin-tickets") }
    var selectionPage by remember { mutableStateOf(0) }
    // Starts true so the empty state shows a loading form and printing stays disabled until the
    // effect's finally block runs.
    var loading by remember { mutableStateOf(true) }

    // Writes each option back to preferences, so the next visit opens with the same settings.
    fun updateOptions(options: VoucherPrintOptions) {
        printOptions = options
        prefs.voucherShowPrice = options.showPrice
        prefs.voucherCutGuides = options.cutGuides
        prefs.voucherMonochrome = options.monochrome
        prefs.voucherFooter = options.footer
    }

    // Ouvre le dialogue d'impression système avec un nom de document assaini.
    fun exportDocument(html: String, docTickets: List<Ticket>) {
        try {
            // Any character other than a letter, digit, hyphen, underscore or space becomes an
            // underscore, so "Mes tickets!" with 12 tickets gives "Mes tickets_-12".
            val safeName = fileName.trim().ifBlank { "ObteLin-tickets" }
                .map { c -> if (c.isLetterOrDigit() || c in "-_ ") c else '_' }.joinToString("")
            printHtml(html, "$safeName-${docTickets.size}")
            msgOk = true
            msg = "Pour créer le fichier PDF, choisissez « Enregistrer au format PDF », puis le dossier de destination dans le dialogue système."
        } catch (e: Exception) {
            msgOk = false
            msg = "Impossible d’ouvrir l’export : ${e.message ?: ""}"
        }
    }

    // Does nothing while printing, so the set sent to the printer cannot change mid-job.
    fun toggle(id: String) {
        if (printing) return
        // Only adding is blocked at the cap; removing an id always works.
        if (id !in selected && selected.size >= 200) {
            msgOk = false
            msg = "Maximum 200 tickets par impression."
            return
        }
        selected = if (id in selected) selected - id else selected + id
    }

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
            val latestCreatedAt = tickets.value.mapNotNull { it.createdAtEpochMs.takeIf { value -> value > 0 } }.maxOrNull()
            selected = if (latestCreatedAt != null) {
                tickets.value
                    .filter { it.createdAtEpochMs == latestCreatedAt }
                    .take(200)
                    .map { it.id }
                    .toSet()
            } else {
                // With no usable timestamp, the first 200 tickets in list order are pre-selected
                // instead.
                tickets.value.take(200).map { it.id }.toSet()
            }
        } catch (e: CancellationException) {
            // Rethrown so that leaving the screen cancels the effect rather than showing a load
            // error.
            throw e
        } catch (e: Exception) {
            msgOk = false
            msg = "Chargement impossible : ${e.message ?: ""}"
        } finally {
            loading = false
        }
    }

    // profils distincts des tickets chargés (filtre).
    val plans = remember(tickets.value) { tickets.value.map { it.planName }.filter { it.isNotBlank() }.distinct().sorted() }
    // Recomputed on every composition; a null plan filter or a blank query matches every ticket.
    val filtered = tickets.value.filter {
        (planFilter == null || it.planName == planFilter) &&
            (query.isBlank() || it.username.contains(query, ignoreCase = true) || it.comment.contains(query, ignoreCase = true))
    }
    // Follows the loaded list order, not the click order, so the sheet and the printer get tickets
    // in list order.
    val selTickets = remember(tickets.value, selected) {
        tickets.value.filter { it.id in selected }
    }

    // Feuille complète pour l'export; l'aperçu est limité à 6 cartes.
    val businessName = prefs.businessName
    val currency = prefs.currency
    val hotspotDns = prefs.hotspotDns
    // Re-rendered whenever the selection, a business preference, the QR script, the design or the
    // options change.
    val sheetHtml = remember(selTickets, businessName, currency, hotspotDns, qrJs, design, printOptions) {
        VoucherSheet.render(selTickets, businessName, currency, hotspotDns, qrJs, design, printOptions)
    }
    // Keyed on sheetHtml alone; since sheetHtml changes with each of the same inputs, the preview
    // stays in step.
    val previewHtml = remember(sheetHtml) {
        VoucherSheet.render(selTickets.take(6), businessName, currency, hotspotDns, qrJs, design, printOptions)
    }
    // Shared by the sheet, PDF and Excel buttons, so none can run with an empty selection or
    // before loading ends.
    val canPrint = selTickets.isNotEmpty() && qrJs.isNotBlank() && !loading && !printing
    // Rounds up to whole pages of 200 with at least one page: 401 filtered tickets give
    // (401+199)/200 = 3 pages, and 0 gives 1.
    val selectionPageCount = ((filtered.size + 199) / 200).coerceAtLeast(1)
    // A new query or plan filter can shrink the page count, so the page goes back to the first.
    LaunchedEffect(query, planFilter) { selectionPage = 0 }

    Box(Modifier.fillMaxSize()) {
    LazyColumn(modifier = Modifier.fillMaxSize().imePadding(), contentPadding = PaddingValues(ObteLinSpacing.screen), verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
        item { ScreenTitle("Impression WiFi", Strings.vouchersSubtitle, selected = selected.size, total = tickets.value.size) }
        item { DesignSection(prefs, design) }
        item {
            DesignPicker(designs = VoucherDesign.values().toList(), selected = design, onSelect = { design = it })
        }
        item { OptionsSection(open = optionsOpen, fileName = fileName, options = printOptions, onOpenChange = { optionsOpen = it }, onFileNameChange = { fileName = it }, onOptionsChange = ::updateOptions) }
        item {
            PrinterAddressSection(
                printer = printer,
                onPrinterChange = { printer = it }
            )
        }
        // The page selector appears only when the filtered list is larger than one selection.
        if (filtered.size > 200) {
            item {
                PageSelector(
                    pageCount = selectionPageCount,
                    page = selectionPage,
                    onPage = { selectionPage = it },
                    onSelectAll = { selected = filtered.map { it.id }.take(200).toSet() },
                    onClear = { selected = emptySet() }
                )
            }
        }
        item {
            SelectionToolbar(
                total = filtered.size,
                selected = selected.size,
                onSelectPage = {
                    val from = (selectionPage * 200).coerceAtMost(filtered.size)
                    selected = filtered.drop(from).take(200).map { it.id }.toSet()
                },
                onSelectLatest = { selected = tickets.value.take(200).map { it.id }.toSet() },
                onSelectAll = {
                    selected = filtered.map { it.id }.take(200).toSet()
                },
                onClear = { selected = emptySet() }
            )
        }
        item {
            FilterBar(
                plans = plans,
                planFilter = planFilter,
                query = query,
                menuOpen = planMenu,
                onMenuOpen = { planMenu = it },
                onPlanFilter = { planFilter = it },
                onQueryChange = { query = it }
            )
        }
        item {
            ExportButtons(
                canExport = canPrint,
                onExportPdf = { exportDocument(sheetHtml, selTickets) }
            )
        }
        item {
            ExportActions(
                canExport = canPrint,
                onOpenSheet = { exportDocument(sheetHtml, selTickets) },
                onSaveXlsx = {
                    try {
                        // Runs on the UI thread with the user's file name; any exception is turned
                        // into an error banner.
                        exportXlsx(exporter, selTickets, fileName)
                        msgOk = true; msg = "Tableau Excel exporté."
                    } catch (e: Exception) {
                        msgOk = false; msg = "Export Excel impossible : ${e.message}"
                    }
                }
            )
        }
        item {
            PrintSection(
                printing = printing,
                printer = printer,
                sent = sent,
                total = total,
                selectedCount = selTickets.size,
                onPrint = {
                    printing = true
                    sent = 0; total = selTickets.size
                    cs.launch {
                        // The callback reports tickets sent so far and the total, updating the
                        // overlay counter while the job runs.
                        val r = escpos.printTickets(printer, selTickets, prefs.businessName, prefs.currency) { s, n -> sent = s; total = n }
                        printing = false
                        msgOk = r.isSuccess
                        // On success the count comes from the result; on failure the exception
                        // message is shown, and a null message leaves msg null, so no banner
                        // appears.
                        msg = r.fold({ "$it ticket(s) envoyé(s) à l’imprimante." }, { it.message })
                    }
                }
            )
        }
        // Shows only the latest message, whether success or error, since each action overwrites
        // msg.
        msg?.let { m -> item { MessageBanner(m, msgOk) } }

        // Shown both during the initial load and when filters match nothing, with loading telling
        // the two apart.
        if (filtered.isEmpty()) item { EmptyState(loading) }
        // Keyed by ticket id, so rows keep their identity when filtering or searching changes
        // positions.
        items(filtered.size, key = { i -> filtered[i].id }) { i ->
            TicketRow(
                ticket = filtered[i],
                checked = filtered[i].id in selected,
                enabled = !printing,
                onToggle = { toggle(filtered[i].id) }
            )
        }
        // Counts the selected tickets found in the loaded list.
        item { SelectionFooter(selected = selTickets.size) }

        if (selTickets.isNotEmpty()) {
            // Aperçu limité à 6 vignettes.
            item { PreviewSection(html = previewHtml) }
        }
    }

        // Pendant l'impression, un voile masque l'écran et affiche l'avancement.
        if (printing) {
            // Placed after the LazyColumn in the same Box, so it draws on top and covers the whole
            // list while printing.
            Box(
                Modifier.fillMaxSize().background(ObteLinColors.navyDeep.copy(alpha = 0.7f)),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
                    JpLottie(JpAnim.Cut, modifier = Modifier.size(160.dp))
                    Text(Strings.print, color = ObteLinColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                    // Reads the same sent and total states that the printer callback updates.
                    Text("$sent / $total tickets envoyés", color = ObteLinColors.textPrimary)
                }
            }
        }
    }
}
