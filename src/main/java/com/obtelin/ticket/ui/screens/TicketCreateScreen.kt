/*
 * Runs a three-step Compose wizard that creates a batch of hotspot tickets on the active router,
 * then offers printing, PDF export and a check of the created codes. The public entry wraps the
 * wizard in a key on the active router id, so every remembered field is discarded when the router
 * changes. The wizard loads the router's hotspot catalog and the plans through reload, recomputes
 * selection and input errors on every recomposition, and lets the user advance or create only
 * while those errors are null. generate launches the batch creation, saves the chosen settings to
 * preferences on success and switches to the result view, where printBatch, the exporter and a
 * repair-and-recheck action all work on the generated list.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.cloud.VpsTicketQuota
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.print.PdfTicketExporter
import com.obtelin.ticket.data.repository.BatchCheck
import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.TicketFormatHint
import com.obtelin.ticket.data.repository.TicketHotspotCatalog
import com.obtelin.ticket.data.repository.TicketRepository
import com.obtelin.ticket.data.repository.ticketFormatHint
import com.obtelin.ticket.data.repository.ticketHotspotCatalog
import com.obtelin.ticket.data.repository.requireSelection
import com.obtelin.ticket.data.repository.ticketGenerationInputError
import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.domain.model.PlanTimeType
import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.domain.model.TicketCharMode
import com.obtelin.ticket.domain.model.TicketCredentialType
import com.obtelin.ticket.ui.components.ConnectionPathLine
import com.obtelin.ticket.ui.components.JpActionCard
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpEmptyState
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.components.JpStageProgress
import com.obtelin.ticket.ui.components.JpTone
import com.obtelin.ticket.ui.navigation.LocalActiveRouterId
import com.obtelin.ticket.ui.navigation.LocalConnectionKind
import com.obtelin.ticket.ui.print.VoucherDesign
import com.obtelin.ticket.ui.print.VoucherPrintOptions
import com.obtelin.ticket.ui.print.VoucherSheet
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import com.obtelin.ticket.ui.util.PlatformBackHandler
import com.obtelin.ticket.ui.web.printHtml
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import kotlin.coroutines.cancellation.CancellationException

/**
 * Assistant de création d'un lot de tickets en trois étapes.
 */
@Composable
fun TicketCreateScreen(onBack: () -> Unit = {}, onDone: () -> Unit = {}, onOpenRouter: () -> Unit = {}) {
    // The active router id comes from a composition local, so whichever screen provides it
    // controls which router the batch targets.
    val activeRouterId = LocalActiveRouterId.current
    // L'assistant repart de zéro à chaque changement de routeur actif.
    key(activeRouterId) {
        // The router id is passed down explicitly as well, so reload and generate can check it for
        // null before any router call.
        TicketGenerationWizard(
            activeRouterId = activeRouterId,
            onBack = onBack,
            onDone = onDone,
            onOpenRouter = onOpenRouter,
        )
    }
}

/**
 * Holds all wizard state in remembered Compose state and switches between the form steps and the
 * result view with the step and showResult flags. Resetting the wizard depends on the key in
 * TicketCreateScreen.
 */
@Composable
private fun TicketGenerationWizard(
    activeRouterId: String?,
    onBack: () -> Unit,
    onDone: () -> Unit,
    onOpenRouter: () -> Unit = {},
) {
    // All repositories and services are resolved from the Koin container on each composition of
    // this function.
    val tickets = koinInject<TicketRepository>()
    val plans = koinInject<PlanRepository>()
    val routers = koinInject<RouterRepository>()
    val prefs = koinInject<AppPreferences>()
    val exporter = koinInject<PdfTicketExporter>()
    val coroutineScope = rememberCoroutineScope()
    // One scroll state is shared by the whole column so the step-change effect can bring the form
    // back to the top.
    val formScroll = rememberScrollState()

    // Step index runs from 0 to 2 and selects the form card. It also indexes stepTitles, so it
    // must stay inside that range.
    var step by remember { mutableStateOf(0) }
    var plansList by remember { mutableStateOf(listOf<InternetPlan>()) }
    var catalog by remember { mutableStateOf<TicketHotspotCatalog?>(null) }
    var loadingContext by remember { mutableStateOf(false) }
    var contextError by remember { mutableStateOf<String?>(null) }
    var selectedPlanId by remember { mutableStateOf<String?>(null) }
    // Server, count, length, prefix, credential type and character mode start from the values
    // saved after the last successful batch.
    var server by remember { mutableStateOf(prefs.lastTicketServer) }
    // A saved count outside 1..200 is clamped, so a stored 500 becomes "200" and a stored 0
    // becomes "1".
    var countText by remember { mutableStateOf(prefs.lastTicketCount.coerceIn(1, 200).toString()) }
    // The saved code length is clamped to 3..12 before it is turned into editable text.
    var charLength by remember {
        mutableStateOf(prefs.lastTicketPinLength.coerceIn(3, 12).toString())
    }
    var prefix by remember { mutableStateOf(prefs.lastTicketPrefix) }
    var credentialType by remember {
        mutableStateOf(TicketCredentialType.parse(prefs.lastCredentialType))
    }
    // An unknown stored name makes valueOf throw, and runCatching then falls back to NUMBERS
    // instead of crashing the screen.
    var charMode by remember {
        mutableStateOf(
            runCatching { TicketCharMode.valueOf(prefs.lastCharMode) }
                .getOrDefault(TicketCharMode.NUMBERS),
        )
    }
    // Uptime, data limit and comment are never prefilled and always start empty for each wizard
    // instance.
    var uptimeLimit by remember { mutableStateOf("") }
    var dataLimit by remember { mutableStateOf("") }
    var dataLimitInGb by remember { mutableStateOf(true) }
    var comment by remember { mutableStateOf("") }

    // pushed and pushTotal feed the progress bar while generateBatch reports how many tickets are
    // done.
    var submitting by remember { mutableStateOf(false) }
    var pushed by remember { mutableStateOf(0) }
    var pushTotal by remember { mutableStateOf(0) }
    var statusMessage by remember { mutableStateOf<String?>(null) }
    var statusIsError by remember { mutableStateOf(false) }
    // printed only changes the print button label to "print again". It is reset whenever a new
    // result is shown.
    var printed by remember { mutableStateOf(false) }
    var showResult by remember { mutableStateOf(false) }
    // Holds the tickets returned by the last successful generateBatch. Printing, PDF export and
    // the login repair re-check all read this list.
    var generatedTickets by remember { mutableStateOf(listOf<Ticket>()) }
    var voucherNote by remember { mutableStateOf("") }
    // The voucher design is read from preferences and falls back to CARD when the stored name is
    // not a known entry.
    var printDesign by remember {
        mutableStateOf(
            runCatching { VoucherDesign.valueOf(prefs.voucherDesign) }
                .getOrDefault(VoucherDesign.CARD),
        )
    }
    // Resolved on every recomposition, so it becomes null if the selected id is missing from a
    // reloaded plan list.
    val selectedPlan = plansList.firstOrNull { it.id == selectedPlanId }
    val catalogValue = catalog
    // While a catalog is loaded, any exception thrown by requireSelection becomes the error text
    // and no exception means no error. Without a catalog, a fixed prompt asking the user to load
    // servers and profiles is used instead.
    val selectionError = catalogValue?.let { loaded ->
        runCatching {
            loaded.requireSelection(server, selectedPlan?.routerProfileName.orEmpty())
        }.exceptionOrNull()?.message
    } ?: if (catalog == null) {
        "Chargez les serveurs et les profils du routeur pour continuer."
    } else {
        null
    }
    // Recomputed from the raw field texts on every recomposition. Creation is blocked from step 1
    // onward whenever this returns a message.
    val inputError = ticketGenerationInputError(
        countText,
        charLength,
        prefix,
        uptimeLimit,
        dataLimit,
        dataLimitInGb,
    )
    // Disabled or invalid hotspot servers are never offered as choices and never contribute a DNS
    // name.
    val serverOptions = catalog?.servers.orEmpty().filter { !it.disabled && !it.invalid }
    // For "all", an address is shown only when every offered server shares one DNS name. Servers
    // named a.net and b.net give two distinct names, so singleOrNull yields null and the text is
    // empty.
    val hotspotDns = if (server == "all") {
        serverOptions.map { it.dnsName }.distinct().singleOrNull().orEmpty()
    } else {
        serverOptions.firstOrNull { it.name == server }?.dnsName.orEmpty()
    }
    // Form fields lock during creation and on the result view, so the values captured by generate
    // cannot drift from what is displayed.
    val editable = !submitting && !showResult
    var formatHint by remember { mutableStateOf<TicketFormatHint?>(null) }
    var batchCheck by remember { mutableStateOf<BatchCheck?>(null) }
    var checkingBatch by remember { mutableStateOf(false) }
    // The router list is read once per wizard instance and only serves to show the active router's
    // name in step 0.
    val routerList = remember { routers.listRouters() }
    // Stays null until diagnostics succeed, and null hides the expiry warning in step 2 rather
    // than showing a false alarm.
    var liveExpiryProfiles by remember { mutableStateOf<Set<String>?>(null) }
    var checkingExpiry by remember { mutableStateOf(false) }

    // Le retour système recule d'une étape tant que le lot n'est pas lancé.
    PlatformBackHandler(step > 0 && !submitting && !showResult) {
        step -= 1
        statusMessage = null
    }

    // Quota stays null when the lookup fails, which hides the quota card entirely.
    var quota by remember { mutableStateOf<VpsTicketQuota?>(null) }

    // Loads the hotspot catalog, the plans, the format hint and the expiry diagnostics for the
    // active router. It runs on first composition, on the refresh action and when a new batch is
    // started.
    suspend fun reload() {
        val routerId = activeRouterId
        // The guard prevents overlapping loads and any reload during a batch push. With no active
        // router it does nothing.
        if (loadingContext || submitting || routerId == null) return
        loadingContext = true
        // Clearing the catalog first disables the continue button and shows the "load" prompt
        // until the new catalog arrives.
        catalog = null
        contextError = null
        try {
            // getOrThrow turns a failed catalog result into an exception, which one of the
            // handlers below then turns into contextError.
            catalog = routers.ticketHotspotCatalog(routerId).getOrThrow()
            // Live plans are preferred, and the stored plans are the fallback. Plans without a
            // router profile name are dropped because they cannot be mapped to a router profile.
            plansList = plans.listPlansLive()
                .getOrElse { plans.listPlans() }
                .filter { !it.routerProfileName.isNullOrBlank() }
            // Preselects the first plan whose profile exists on the router, but only when nothing
            // is selected yet, so a user's earlier choice survives a reload.
            if (selectedPlanId == null) {
                selectedPlanId = plansList.firstOrNull { plan ->
                    plan.routerProfileName in catalog!!.profiles
                }?.id
            }
            // The format hint is offered on step 1 (TicketGenerationWizardContent).
            formatHint = routers.ticketFormatHint()
            // A diagnostics failure is swallowed into null so it never fails the whole context
            // load.
            liveExpiryProfiles = runCatching { plans.expiryDiagnostics().currentProfiles }.getOrNull()
        } catch (error: TimeoutCancellationException) {
            // This timeout handler must come before the generic cancellation handler, because a
            // timeout cancellation is itself a cancellation and would otherwise be rethrown
            // instead of shown.
            contextError = "Le routeur n'a pas répondu à temps. Vérifiez la connexion puis actualisez."
        } catch (error: CancellationException) {
            // Genuine coroutine cancellation is rethrown so leaving the screen stops the load
            // instead of reporting an error.
            throw error
        } catch (error: Exception) {
            // Any other failure shows its message in the step 0 action card, which offers a
            // refresh.
            contextError = error.message ?: "Impossible de lire les serveurs hotspot."
        } finally {
            // The loading flag is cleared on every path, so the refresh and continue controls are
            // never left blocked.
            loadingContext = false
        }
    }

    // Starts one batch creation. It repeats the button's checks so a stray call cannot push an
    // invalid or duplicate batch.
    fun generate() {
        val plan = selectedPlan
        val routerId = activeRouterId
        // showResult and submitting both reject the call, so only one batch can run or be shown at
        // a time.
        if (plan == null || routerId == null || submitting || showResult ||
            selectionError != null || inputError != null
        ) return
        submitting = true
        statusMessage = null
        pushed = 0
        // countText can be parsed directly here only because inputError was null above. pushTotal
        // also keeps the requested count for the result header.
        pushTotal = countText.toInt()
        val count = pushTotal
        val length = charLength.toInt()
        // Every form value is copied into a local before launching, so the coroutine works on a
        // fixed snapshot.
        val selectedServer = server
        val type = credentialType
        val mode = charMode
        val prefixValue = prefix
        val uptime = uptimeLimit.trim()
        val note = comment.trim()
        // Le volume saisi est exprimé en Go ou en Mo selon l'unité choisie.
        val dataLimitBytes = dataLimit.toLongOrNull()?.let {
            // For example, 2 in gigabytes gives 2 × 1073741824 = 2147483648 bytes, and 500 in
            // megabytes gives 524288000 bytes. An empty field yields null, meaning no limit.
            it * if (dataLimitInGb) 1073741824L else 1048576L
        }
        coroutineScope.launch {
            try {
                // The trailing lambda receives the running count of created tickets and moves the
                // progress bar.
                val created = tickets.generateTickets(
                    planId = plan.id, count = count, credentialType = type, routerId = routerId,
                    pinLength = length, prefix = prefixValue, charMode = mode, comment = note,
                    timeLimit = uptime, dataLimitBytesOverride = dataLimitBytes, hotspotServer = selectedServer,
                ) { done, _ -> pushed = done }.getOrThrow()
                // Preferences are written only after generateBatch returns, so a failed batch
                // never changes the next wizard's defaults.
                prefs.lastTicketServer = selectedServer
                prefs.lastTicketCount = count
                prefs.lastTicketPinLength = length
                prefs.lastTicketPrefix = prefixValue
                prefs.lastCredentialType = type.name
                prefs.lastCharMode = mode.name
                // Setting showResult swaps the form for the result view in the same recomposition
                // that shows the success message.
                generatedTickets = created
                printed = false
                statusIsError = false
                showResult = true
                statusMessage = "${created.size} tickets créés sur le routeur."
                // The post-creation check runs while submitting is still true. A failure becomes
                // null, which hides the check card.
                checkingBatch = true
                // The check uses the snapshot server, not the live field, so it verifies the same
                // target the batch was created for.
                batchCheck = tickets.verifyBatch(created, selectedServer).getOrNull()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // On failure the wizard stays on step 2 with the error shown, so the user can
                // retry with the same values.
                statusIsError = true
                statusMessage = error.message ?: "Création interrompue."
            } finally {
                // Both flags are cleared on every path, which unlocks the form after an error or
                // ends the check indicator after success.
                checkingBatch = false
                submitting = false
            }
        }
    }

    // Builds the print options from preferences, renders the generated tickets to HTML and hands
    // that to the platform print function.
    fun printBatch() {
        val options = VoucherPrintOptions(
            prefs.voucherShowPrice,
            prefs.voucherCutGuides,
            prefs.voucherMonochrome,
            prefs.voucherFooter,
        )
        // The business name, currency and DNS come from preferences, while the note and design
        // come from the result view's own fields.
        val html = VoucherSheet.render(
            generatedTickets,
            prefs.businessName,
            prefs.currency,
            prefs.hotspotDns,
            voucherNote,
            printDesign,
            options,
        )
        // Print failures are caught and shown as an error status. The caller still sets printed
        // afterwards.
        runCatching {
            printHtml(html, "Acme-tickets-${generatedTickets.size}")
        }.onFailure { throwable ->
            statusIsError = true
            statusMessage = "Impossible d'ouvrir l'impression : ${throwable.message.orEmpty()}"
        }
    }

    // The quota is fetched again when the router changes and whenever showResult flips, so it
    // reflects the tickets just created.
    LaunchedEffect(activeRouterId, showResult) {
        quota = routers.ticketQuota().getOrNull()
    }
    // Keyed only on the router, so the context loads once per router. Later loads go through the
    // refresh and "new batch" actions.
    LaunchedEffect(activeRouterId) {
        reload()
    }
    // Chaque changement d'étape ramène le formulaire en haut.
    LaunchedEffect(step, showResult) {
        formScroll.animateScrollTo(0)
    }

    // One scrolling column holds the header, the step card, the progress and result cards, the
    // quota card and the action buttons. imePadding keeps focused fields above the soft keyboard.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(formScroll).imePadding()
            .padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
    // The subtitle reads the active router from the repository on each recomposition.
    JpScreenHeader(
        title = "Générer des tickets",
        subtitle = routers.getActiveRouter()?.name ?: "Sélectionnez un routeur",
    )
    ConnectionPathLine(LocalConnectionKind.current)
    // Without an active router only an empty state is shown, and none of the form or result
    // content is composed.
    if (activeRouterId == null) {
        JpEmptyState(
            title = "Aucun routeur",
            subtitle = "Sélectionnez un site pour préparer un lot de tickets.",
        )
    } else {
    // During the form, the bar shows the step out of three, so step 1 fills 2/3. The result view
    // always shows a full bar.
    if (!showResult) {
        val stepTitles = listOf("Forfait et hotspot", "Codes et limites", "Vérifier et créer")
        Text(
            "Étape ${step + 1} sur 3 · ${stepTitles[step]}",
            style = MaterialTheme.typography.titleMedium,
        )
        LinearProgressIndicator(
            progress = { (step + 1) / 3f },
            modifier = Modifier.fillMaxWidth(),
        )
    } else {
        Text("Résultat du lot", style = MaterialTheme.typography.titleMedium)
        LinearProgressIndicator(
            progress = { 1f },
            modifier = Modifier.fillMaxWidth(),
        )
    }
    // Only steps 0 to 2 have cards. The else branch keeps the when exhaustive over Int.
    if (!showResult) {
        when (step) {
            // Step 0 chooses the plan and the hotspot server and surfaces load and selection
            // errors.
            0 -> JpCard {
                TicketSummaryRow(
                    "Routeur",
                    routerList.firstOrNull { it.id == activeRouterId }?.name ?: activeRouterId,
                )
                // progress = null renders the stage progress without a fraction while the catalog
                // loads.
                if (loadingContext) {
                    JpStageProgress(title = "Lecture des serveurs hotspot…", progress = null)
                }
                // The refresh action calls reload in a new coroutine, and reload's guard ignores
                // it while a load is already running.
                contextError?.let { error ->
                    JpActionCard(
                        title = "Contexte hotspot indisponible",
                        body = error,
                        tone = JpTone.Bad,
                        actionLabel = "Actualiser",
                        onAction = { coroutineScope.launch { reload() } },
                    )
                }
                // Each plan option shows its price and currency as a second line. Selecting one
                // stores only the plan id.
                TicketWizardChoice(
                    "Forfait commercial",
                    selectedPlan?.name ?: "Choisir",
                    plansList.map {
                        TicketWizardOption(it.id, it.name, "${it.price} ${it.currency}")
                    },
                    editable,
                ) { selectedPlanId = it }
                if (selectedPlan != null) {
                    TicketPlanSummary(selectedPlan)
                }
                // "all" is always offered first. The other options are the enabled servers, with
                // their DNS name as the description when it is not blank.
                TicketWizardChoice(
                    "Serveur hotspot",
                    if (server == "all") "Tous les serveurs" else server,
                    listOf(TicketWizardOption("all", "Tous les serveurs", null)) +
                        serverOptions.map { option ->
                            TicketWizardOption(option.name, option.name, option.dnsName.ifBlank { null })
                        },
                    editable,
                ) { server = it }
                // The connection address appears only when hotspotDns resolved to one name.
                if (hotspotDns.isNotBlank()) {
                    Text("Adresse de connexion : $hotspotDns", style = MaterialTheme.typography.bodySmall)
                }
                selectionError?.let { error ->
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
            }
            // Step 1 edits the code format and the optional limits. Numeric fields keep only
            // digits as the user types.
            1 -> JpCard {
                TicketGenerationWizardContent(
                    count = countText, onCountChange = { countText = it }, editEnabled = editable,
                    formatHint = formatHint, length = charLength, prefix = prefix, charMode = charMode,
                    credentialType = credentialType, time = uptimeLimit, data = dataLimit, gb = dataLimitInGb,
                    comment = comment, inputError = inputError,
                    onLengthChange = { charLength = it }, onPrefixChange = { prefix = it },
                    onCharModeChange = { charMode = it }, onCredentialTypeChange = { credentialType = it },
                    onTimeChange = { uptimeLimit = it }, onDataChange = { dataLimit = it },
                    onGbChange = { dataLimitInGb = it }, onCommentChange = { comment = it },
                )
            }
            // Step 2 summarises the choices. Optional rows appear only when their field is not
            // blank.
            2 -> JpCard {
                TicketSummaryRow("Forfait", selectedPlan?.name ?: "Non sélectionné")
                TicketSummaryRow("Quantité", countText)
                TicketSummaryRow(
                    "Serveur hotspot",
                    if (server == "all") "Tous les serveurs" else server,
                )
                TicketSummaryRow("Format", ticketModeLabel(credentialType))
                TicketSummaryRow("Caractères", "${ticketCharLabel(charMode)} · $charLength")
                if (prefix.isNotBlank()) {
                    TicketSummaryRow("Préfixe", prefix)
                }
                if (uptimeLimit.isNotBlank()) {
                    TicketSummaryRow("Durée de connexion maximale", uptimeLimit)
                }
                if (dataLimit.isNotBlank()) {
                    TicketSummaryRow("Volume maximal", "$dataLimit ${if (dataLimitInGb) "Go" else "Mo"}")
                }
                if (comment.isNotBlank()) {
                    TicketSummaryRow("Commentaire", comment)
                }
                // The expiry warning needs both a selected profile and loaded diagnostics, and it
                // appears only when that profile is missing from the monitored set.
                val profile = selectedPlan?.routerProfileName
                val profiles = liveExpiryProfiles
                // The warning never blocks creation. It only informs and offers a re-check.
                if (profile != null && profiles != null && profile !in profiles) {
                    JpActionCard(
                        title = "Expiration non contrôlée",
                        body = "Le profil $profile n'a pas de contrôle d'expiration sur le routeur.",
                        tone = JpTone.Bad,
                        actionLabel = if (checkingExpiry) null else "Vérifier",
                        onAction = {
                            coroutineScope.launch {
                                // The flag hides the action label while diagnostics run. A failed
                                // run sets the profiles to null, which hides the warning.
                                checkingExpiry = true
                                liveExpiryProfiles = runCatching {
                                    plans.expiryDiagnostics().currentProfiles
                                }.getOrNull()
                                checkingExpiry = false
                            }
                        },
                    )
                }
            }
            else -> Unit
        }
    }
    // The fraction is guarded against a zero total. For example, 40 pushed out of 100 gives 0.4.
    if (submitting) {
        JpStageProgress(
            title = "Création sur le routeur… $pushed / $pushTotal",
            progress = if (pushTotal > 0) pushed.toFloat() / pushTotal else 0f,
            caption = "Les jetons sont envoyés par paquets de 20 et vérifiés un à un.",
        )
    }
    // One status line serves both successes and errors, and its colour is chosen by statusIsError.
    statusMessage?.let { message ->
        Text(message, color = if (statusIsError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
    }
    // Shown both for the automatic check after creation and for the repair re-check.
    if (showResult && checkingBatch) {
        JpStageProgress(title = "Contrôle des codes sur le routeur…", progress = null)
    }
    // The check card appears only when a check result exists. A failed or pending check shows
    // nothing here.
    if (showResult) {
        val check = batchCheck
        if (check != null) {
            // allGood shows a single success card. Otherwise the mismatch card and the login issue
            // card are considered separately.
            if (check.allGood) {
                JpActionCard(
                    title = "Lot contrôlé : ${check.ok}/${check.total} codes conformes",
                    body = "Chaque code existe sur le routeur avec le bon mot de passe, le bon forfait " +
                        "et le bon serveur. La page de connexion les accepte.",
                    tone = JpTone.Good,
                    actionLabel = null,
                )
            } else {
                // For example, with 48 of 50 codes conforming, the title reads "2 code(s)". At
                // most five missing and five mismatched codes are listed.
                if (check.ok < check.total) {
                    JpActionCard(
                        title = "${check.total - check.ok} code(s) à vérifier",
                        body = buildString {
                            if (check.missing.isNotEmpty()) {
                                append("Absents : ").append(check.missing.take(5).joinToString(", "))
                                    .append(". ")
                            }
                            if (check.mismatched.isNotEmpty()) {
                                append("Différents de la demande : ")
                                    .append(check.mismatched.take(5).joinToString(", ")).append('.')
                            }
                        },
                        tone = JpTone.Bad,
                        actionLabel = "Revoir",
                        onAction = onDone,
                    )
                }
                // A login page issue can be reported even when every code conforms.
                val issue = check.loginIssue
                if (issue != null) {
                    JpActionCard(
                        title = "Page de connexion à corriger",
                        body = issue,
                        tone = JpTone.Bad,
                        actionLabel = "Corriger",
                        onAction = {
                            coroutineScope.launch {
                                // Repairs the login page and then re-checks the same generated
                                // tickets against the current server field. The stored result
                                // changes only if both steps succeed.
                                checkingBatch = true
                                runCatching {
                                    // A repair failure skips the re-check, so the previous check
                                    // result stays on screen.
                                    routers.mergeHotspotLoginModes().getOrThrow()
                                    tickets.verifyBatch(generatedTickets, server).getOrThrow()
                                }.onSuccess { batchCheck = it }
                                checkingBatch = false
                            }
                        },
                    )
                }
            }
        }
    }
    // The quota card is hidden for unlimited quotas and for negative limits.
    val visibleQuota = quota?.takeIf { !it.unlimited && it.limit >= 0 }
    if (visibleQuota != null) {
        // An unknown remaining count is treated as zero, which also selects the error colour
        // below.
        val remaining = visibleQuota.remaining ?: 0
        // Clamping the limit to at least 1 avoids division by zero. For example, 90 used of 100
        // gives 0.9.
        val usedFraction = (visibleQuota.used.toFloat() / visibleQuota.limit.coerceAtLeast(1)).coerceIn(0f, 1f)
        // An exhausted quota is red, more than 80% used is amber (0.9 in the example above), and
        // anything else is green.
        val quotaColor = when {
            remaining == 0 -> ObteLinColors.error
            usedFraction > 0.8f -> ObteLinColors.amber
            else -> ObteLinColors.success
        }
        JpCard {
            LinearProgressIndicator(
                progress = { usedFraction },
                modifier = Modifier.fillMaxWidth(),
                color = quotaColor,
            )
            Text("$remaining tickets restants sur ${visibleQuota.limit}", color = quotaColor)
            OutlinedButton(
                onClick = onOpenRouter,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Gérer le quota") }
            // The over-quota warning appears only on the review step and compares the typed count
            // with the remaining allowance. It does not disable creation.
            if (step == 2 && (countText.toIntOrNull() ?: 0) > remaining) {
                Text("Ce lot dépasse le quota restant.", color = MaterialTheme.colorScheme.error)
            }
        }
    }
    // The navigation row exists only while the form is shown. The back button is hidden on the
    // first step.
    if (!showResult) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (step > 0) {
                OutlinedButton(
                    onClick = {
                        step -= 1
                        statusMessage = null
                    },
                    enabled = !submitting,
                ) { Text("Retour") }
            }
            // The label becomes "Création…" only on step 2, because earlier steps cannot be
            // submitting.
            JpPrimaryButton(
                text = when {
                    step < 2 -> "Continuer"
                    submitting -> "Création…"
                    else -> "Créer $countText tickets"
                },
                onClick = {
                    if (step < 2) {
                        // Moving forward clears any previous status so an old error does not stay
                        // attached to the new step.
                        step += 1
                        statusMessage = null
                    } else {
                        // On the last step the button creates the batch. generate rechecks every
                        // condition itself.
                        generate()
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = !submitting && !loadingContext && catalog != null && selectionError == null &&
                    (step == 0 || inputError == null),
            )
        }
    }
    if (showResult) {
        // The print, export and finish card requires at least one generated ticket. The "view
        // tickets" and "new batch" actions are always shown on the result view.
        if (generatedTickets.isNotEmpty()) {
            JpCard {
                Text(
                    "${generatedTickets.size} / $pushTotal tickets prêts à imprimer",
                    style = MaterialTheme.typography.titleSmall,
                )
                // Choosing a design also saves it to preferences, so the next wizard starts with
                // it.
                TicketWizardChoice(
                    "Modèle de ticket",
                    ticketDesignLabel(printDesign),
                    VoucherDesign.entries.map { TicketWizardOption(it.name, ticketDesignLabel(it), null) },
                    !submitting,
                ) { key ->
                    printDesign = VoucherDesign.valueOf(key)
                    prefs.voucherDesign = key
                }
                OutlinedTextField(
                    value = voucherNote,
                    onValueChange = { voucherNote = it },
                    label = { Text("Note sur les tickets (optionnelle)") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    enabled = !submitting,
                )
                // printed is set even if printBatch reported a failure, so only the label reflects
                // that a print was attempted.
                JpPrimaryButton(
                    text = if (printed) "Imprimer à nouveau" else "Imprimer",
                    onClick = {
                        printBatch()
                        printed = true
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !submitting,
                )
                // Exports the generated tickets through the exporter and reports success or
                // failure on the shared status line.
                OutlinedButton(
                    onClick = {
                        runCatching { exporter.shareTickets(generatedTickets) }
                            .onSuccess {
                                statusIsError = false
                                statusMessage = "PDF enregistré."
                            }
                            .onFailure {
                                statusIsError = true
                                statusMessage = it.message ?: "Export PDF impossible."
                            }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !submitting,
                ) { Text("Enregistrer en PDF") }
                // "Terminer" leaves through onBack, while "Voir les tickets" leaves through
                // onDone.
                OutlinedButton(
                    onClick = onBack,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Terminer") }
            }
        }
        OutlinedButton(
            onClick = onDone,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Voir les tickets") }
        // Clears the result and returns to step 0 but keeps the form values and the selected plan.
        // The reload then refreshes the catalog and plans for the same router.
        OutlinedButton(
            onClick = {
                showResult = false
                printed = false
                generatedTickets = emptyList()
                batchCheck = null
                statusMessage = null
                step = 0
                coroutineScope.launch { reload() }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Nouveau lot") }
    }
    }
    }
}

/**
 * Shows a read-only text field anchoring a dropdown of options and reports the chosen key through
 * onSelect. The field itself cannot be edited.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TicketWizardChoice(
    label: String,
    selectedLabel: String,
    options: List<TicketWizardOption>,
    enabled: Boolean,
    onSelected: (String) -> Unit,
) {
    // The open state is local to each choice, so opening one dropdown never affects another.
    val expanded = remember { mutableStateOf(false) }
    // Expansion is gated by enabled both when read and when changed, so a disabled choice never
    // opens.
    ExposedDropdownMenuBox(
        expanded = expanded.value && enabled,
        onExpandedChange = { expanded.value = it && enabled },
    ) {
        with(TicketWizardChoiceContent(selectedLabel, enabled, label, expanded, options, onSelected)) { invoke() }
    }
}

/** The choice field's label. */
@Composable
internal fun TicketWizardChoiceLabel(label: String) = Text(label)

/** The dropdown arrow, open only while the choice is enabled. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TicketWizardChoiceTrailingIcon(enabled: Boolean, expanded: MutableState<Boolean>) =
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value && enabled)

/** One option of a choice: its label over its description, when it has one. */
@Composable
internal fun TicketWizardOptionText(option: TicketWizardOption) {
    Column {
        Text(option.label)
        option.description?.let {
            Text(it, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * These label functions are exhaustive when expressions over enums, so a new enum entry fails
 * compilation until a label is added.
 */
internal fun ticketModeLabel(type: TicketCredentialType): String = when (type) {
    TicketCredentialType.VOUCHER_CODE -> "Code seul"
    TicketCredentialType.USER_PASS_SAME -> "Identifiant = mot de passe"
    TicketCredentialType.USER_PASS_DIFF -> "Identifiant et mot de passe distincts"
}

/**
 * Each character mode label carries a short sample of the characters it uses.
 */
internal fun ticketCharLabel(mode: TicketCharMode): String = when (mode) {
    TicketCharMode.NUMBERS -> "Chiffres (1234)"
    TicketCharMode.LOWER -> "Minuscules (abcd)"
    TicketCharMode.UPPER -> "Majuscules (ABCD)"
    TicketCharMode.MIXED -> "Lettres et chiffres (5aB2)"
}

/**
 * Maps each voucher design to the French label used in the design dropdown.
 */
internal fun ticketDesignLabel(design: VoucherDesign): String = when (design) {
    VoucherDesign.CARD -> "Carte"
    VoucherDesign.COMPACT -> "Compact"
    VoucherDesign.TICKET -> "Ticket"
    VoucherDesign.PREMIUM -> "Premium"
    VoucherDesign.MINIMAL -> "Minimal"
    VoucherDesign.THERMAL -> "Thermique"
    VoucherDesign.BUSINESS -> "Entreprise"
    VoucherDesign.HOTEL -> "Hôtel"
    VoucherDesign.STUDIO -> "Studio"
    VoucherDesign.ECO -> "Éco"
}

/**
 * Shows a label in muted small type over its value, stacked full width.
 */
@Composable
private fun TicketSummaryRow(label: String, value: String) {
    Column(Modifier.fillMaxWidth()) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Shows the selected plan's validity, price, simultaneous users and rate limit under a divider in
 * step 0.
 */
@Composable
private fun TicketPlanSummary(plan: InternetPlan) {
    HorizontalDivider()
    // ELAPSED is labelled as elapsed time, and every other time type falls back to the
    // connection-time label.
    TicketSummaryRow("Validité", plan.effectiveValidity() + " · ${if (plan.timeType == PlanTimeType.ELAPSED) "temps écoulé" else "temps de connexion"}")
    TicketSummaryRow("Tarif par ticket", "${plan.price} ${plan.currency}")
    TicketSummaryRow("Appareils simultanés", plan.sharedUsers.toString())
    // The rate row is skipped when the limit is null or blank.
    plan.rateLimit?.takeIf { it.isNotBlank() }?.let {
        TicketSummaryRow("Débit", it)
    }
}
