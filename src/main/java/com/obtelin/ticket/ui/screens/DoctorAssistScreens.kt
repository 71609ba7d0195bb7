/*
 * Renders two router screens: a diagnose-and-repair card view and a remote-assistance panel for
 * temporary admin accounts. RouterDoctorScreen keeps its checkup, repair report, streamed fix
 * steps and healed ids in remembered state; scan() and repair() fill that state from fresh
 * RouterDoctor instances in coroutines, and the layout reads it back. RemoteAssistScreen sends
 * every router change through act(), which runs one operation at a time, shows its message and
 * reloads the grant and login lists. Both screens wipe their state and reload when the
 * repository's active router id changes, so shown data always belongs to the current router.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obtelin.ticket.data.assist.AdminLogin
import com.obtelin.ticket.data.assist.AssistGrant
import com.obtelin.ticket.data.assist.AssistPass
import com.obtelin.ticket.data.assist.AssistRole
import com.obtelin.ticket.data.assist.RemoteAssist
import com.obtelin.ticket.data.doctor.Area
import com.obtelin.ticket.data.doctor.Checkup
import com.obtelin.ticket.data.doctor.Finding
import com.obtelin.ticket.data.doctor.FixStep
import com.obtelin.ticket.data.doctor.Health
import com.obtelin.ticket.data.doctor.RepairReport
import com.obtelin.ticket.data.doctor.RouterDoctor
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.security.routerOps
import com.obtelin.ticket.platform.ShareHelper
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpListAction
import com.obtelin.ticket.ui.components.JpListRow
import com.obtelin.ticket.ui.components.JpLoadingState
import com.obtelin.ticket.ui.components.JpObjectList
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.components.JpStatus
import com.obtelin.ticket.ui.components.StatusKind
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * ObteLin Doctor - the diagnosis & repair report card.
 * Every finding is shown as a verdict icon and colour.
 * Repair heals ONLY what is broken or doubtful.
 */
internal fun hColor(h: Health) = when (h) {
    // Maps a verdict to the colour used for its text and borders; INFO is neutral grey rather than
    // a status colour.
    Health.OK -> ObteLinColors.success
    Health.WARN -> ObteLinColors.amber
    Health.BAD -> ObteLinColors.error
    Health.INFO -> Color.Gray
}

/**
 * Gives each verdict a one-character mark; the shared report text uses the same marks so it
 * matches the screen.
 */
internal fun hIcon(h: Health) = when (h) {
    Health.OK -> "\u2713"; Health.WARN -> "!"; Health.BAD -> "\u2715"; Health.INFO -> "i"
}

@Composable
fun RouterDoctorScreen(
    onOpenRemote: () -> Unit,
    onOpenSecurity: () -> Unit,
) {
    // Dependencies come from Koin; the repository supplies both the active router id and the
    // operations that RouterDoctor and RemoteAssist run against.
    val repo = koinInject<RouterRepository>()
    val share = koinInject<ShareHelper>()
    val scope = rememberCoroutineScope()
    val activeId by repo.activeRouterId.collectAsState()

    // A null checkup means no scan has finished yet for the active router, which gates the whole
    // results section.
    var checkup by remember { mutableStateOf<Checkup?>(null) }
    var scanning by remember { mutableStateOf(false) }
    var repairing by remember { mutableStateOf(false) }
    // Fix steps reported during the current repair, appended one by one through the repair
    // callback.
    var pending by remember { mutableStateOf<List<FixStep>>(emptyList()) }
    var report by remember { mutableStateOf<RepairReport?>(null) }
    // Finding/step ids already healed on the active router; they hide per-finding buttons and
    // shrink the bulk-repair set.
    var fixed by remember { mutableStateOf<Set<String>>(emptySet()) }
    var scanError by remember { mutableStateOf<String?>(null) }
    // A non-null value opens the confirmation dialog for an assisted fix.
    var fixAssisted by remember { mutableStateOf<Finding?>(null) }

    // Builds a new RouterDoctor on every call from the repository's router operations and a
    // host-check lambda, so no doctor state carries between scans or repairs.
    fun doctor() = RouterDoctor(routerOps(repo)) { repo.checkHost() }

    // Returns early while a scan or repair is running, so taps and the router-change effect cannot
    // start overlapping work.
    fun scan() {
        if (scanning || repairing) return
        scanning = true; scanError = null
        val id = activeId
        scope.launch {
            // scan() yields a Result; a success replaces the checkup, a failure leaves the
            // previous checkup shown and sets the banner, using "?" when the exception has no
            // message. Results are kept only if the scanned router is still the active one.
            doctor().scan().onSuccess { if (id == activeId) checkup = it }
                .onFailure { if (id == activeId) scanError = Strings.tr("Analyse impossible : ", "Scan failed: ") + (it.message ?: "?") }
            // Cleared after either outcome, which re-enables the Re-scan and Repair buttons.
            scanning = false
            if (id != activeId) scan()
        }
    }

    // Repairs only the given ids against the current checkup; does nothing when no checkup exists
    // or a repair is already running.
    fun repair(steps: Set<String>) {
        // Captured before launching so the coroutine works on the checkup that was on screen when
        // the button was pressed.
        val c = checkup
        if (c == null || repairing) return
        repairing = true; report = null
        scope.launch {
            pending = emptyList()
            doctor().repair(c, steps) { step -> pending = pending + step }.onSuccess {
                report = it
                // The post-repair checkup becomes the displayed one, so verdicts refresh without a
                // separate scan. Example: fixed {a} and healed steps [b] give fixed {a, b}.
                checkup = it.after
                fixed = fixed + it.healed.map { h -> h.stepId }
            }.onFailure { scanError = Strings.tr("Réparation impossible : ", "Repair failed: ") + (it.message ?: "?") }
            repairing = false
        }
    }

    // Un diagnostic n'appartient qu'au routeur analysé : à chaque changement,
    // on repart d'une carte vierge et d'une nouvelle analyse.
    LaunchedEffect(activeId) {
        // Resets the card before scanning so findings from the previous router are never shown
        // against the new one.
        checkup = null; report = null; pending = emptyList(); fixed = emptySet()
        scan()
    }

    // The screen scrolls as a whole, because the number of finding cards depends on how many areas
    // have findings.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        JpScreenHeader(
            title = Strings.tr("Diagnostic & réparation", "Diagnose & repair"),
            subtitle = Strings.tr("Seul ce qui est en panne ou douteux est réparé, rien d'autre n'est touché.",
                "Only what is broken or doubtful is repaired; nothing else is touched."),
            actions = { OutlinedButton(onClick = { scan() }, enabled = !scanning && !repairing) { Text(Strings.tr("Relancer", "Re-scan")) } },
        )

        // Error banner on a translucent error tint, shown for scan or repair failures.
        scanError?.let {
            Text(
                it,
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(ObteLinColors.error.copy(alpha = 0.13f)).padding(12.dp),
                fontSize = 13.sp,
            )
        }

        // The loading card shows only for the first scan; during a re-scan the previous results
        // stay visible.
        if (scanning && checkup == null) JpCard { JpLoadingState(Strings.tr("Analyse de ton routeur…", "Scanning your router…")) }

        checkup?.let { c ->
            val autoFix = c.findings.filter { it.autoFixable }
            val assisted = c.findings.filter { it.assistedFixable }

            // The border reflects the worst verdict: any bad finding gives red even when warnings
            // exist; e.g. bad = 0 and warn = 2 gives amber, and both zero give green.
            JpCard(border = BorderStroke(1.dp, if (c.bad > 0) ObteLinColors.error else if (c.warn > 0) ObteLinColors.amber else ObteLinColors.success)) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(c.headline, fontWeight = FontWeight.SemiBold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Already-healed ids are excluded, so the bulk repair disables itself once
                        // every auto-fixable finding has been healed here.
                        val unfixed = autoFix.filter { it.id !in fixed }
                        Button(
                            onClick = { repair(unfixed.map { it.id }.toSet()) },
                            enabled = !repairing && !scanning && unfixed.isNotEmpty(),
                            colors = ButtonDefaults.buttonColors(containerColor = ObteLinColors.success),
                        ) {
                            Text(Strings.tr("Réparer le routeur", "Repair the router"))
                        }
                        // Shares the plain-text report built from the current checkup and, when
                        // one exists, the last repair report.
                        OutlinedButton(onClick = {
                            share.share(Strings.tr("Diagnostic ObteLin", "ObteLin diagnosis"), doctorReport(c, report))
                        }) { Text(Strings.tr("Partager le rapport", "Share the report")) }
                        if (!c.allGood) Text(Strings.tr("Ne répare que ce qui est réellement en panne.",
                            "Only repairs what is actually broken."), style = MaterialTheme.typography.bodySmall)
                    }
                    // A repair can reboot the router, so a loading state stays inside the summary
                    // card until repair() finishes.
                    if (repairing) JpLoadingState(Strings.tr("Réparation des pannes… le routeur redémarre peut-être", "Healing faults… the router may reboot"))
                    report?.let { r ->
                        Column {
                            // Counts come straight from the repair report: healed entries versus
                            // entries still to check.
                            Text(Strings.tr("${r.healed.size} guérie(s) · ${r.remaining.size} reste(nt) à vérifier",
                                "${r.healed.size} healed · ${r.remaining.size} remaining"), fontWeight = FontWeight.SemiBold)
                            r.healed.forEach { h ->
                                Text("  \u2713 ${h.title} — ${h.detail}", color = ObteLinColors.success, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }

            // Each assisted finding gets a repair button here, which opens the same confirmation
            // dialog used in the area cards; it disables once its id is in fixed.
            if (assisted.isNotEmpty()) {
                JpCard(border = BorderStroke(1.dp, ObteLinColors.amber)) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        assisted.forEach { f ->
                            Text("! ${f.title} — ${f.detail}", color = ObteLinColors.amber)
                            Button(
                                onClick = { fixAssisted = f },
                                enabled = !repairing && f.id !in fixed,
                                colors = ButtonDefaults.buttonColors(containerColor = ObteLinColors.success),
                            ) { Text(Strings.tr("Réparer ce point", "Repair this")) }
                        }
                    }
                }
            }

            // The fix steps of the current repair, in human words.
            if (pending.isNotEmpty()) {
                JpCard(border = BorderStroke(1.dp, ObteLinColors.cyan)) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(if (repairing) Strings.tr("Ce que je fais", "What I'm doing") else Strings.tr("Ce que j'ai fait", "What I did"),
                            fontWeight = FontWeight.SemiBold)
                        pending.forEach { s ->
                            Column {
                                Text("• ${s.title}", fontWeight = FontWeight.SemiBold)
                                // Each step is shown with its reason and what it affects, so the
                                // user sees why a change was made.
                                Text("   ${s.why} (${Strings.tr("ça concerne : ", "affects: ")}${s.affects})", style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        report?.let { r ->
                            Text(Strings.tr("${r.remaining.size} reste(nt) à vérifier", "${r.remaining.size} remaining"),
                                style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }

            // Area.entries sets the order of the area cards; areas with no findings get no card.
            for (area in Area.entries) {
                val items = c.findings.filter { it.area == area }
                if (items.isEmpty()) continue
                JpCard {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(area.label, style = MaterialTheme.typography.titleSmall)
                        items.forEach { f ->
                            Text("[${hIcon(f.health)}]  ${f.title} — ${f.detail}", color = hColor(f.health))
                            // Assisted fixability wins over auto-fixability: such findings open
                            // the confirmation dialog instead of repairing at once; healed
                            // findings get no button.
                            if (f.id !in fixed && f.assistedFixable) {
                                OutlinedButton(onClick = { fixAssisted = f }, enabled = !repairing) { Text(Strings.tr("Réparer ce point", "Repair this")) }
                            } else if (f.id !in fixed && f.autoFixable) {
                                OutlinedButton(onClick = { repair(setOf(f.id)) }, enabled = !repairing) { Text(Strings.tr("Réparer", "Repair")) }
                            }
                        }
                        // The security link appears on the INTERNET card when any finding in any
                        // area is not OK and carries an action.
                        if (area == Area.INTERNET && c.findings.any { it.health != Health.OK && it.action != null }) {
                            OutlinedButton(onClick = onOpenSecurity) { Text(Strings.tr("Voir la sécurité +", "See security +")) }
                        }
                        // The remote-assistance link appears on the CLIENTS card when any finding
                        // in any area is not OK.
                        if (area == Area.CLIENTS && c.findings.any { it.health != Health.OK }) {
                            OutlinedButton(onClick = onOpenRemote) { Text(Strings.tr("Assistance à distance", "Remote assistance")) }
                        }
                    }
                }
            }

        }
    }

    // Human confirmation for edits on a repeater/AP.
    fixAssisted?.let { f ->
        AlertDialog(
            onDismissRequest = { fixAssisted = null },
            confirmButton = {
                TextButton(onClick = {
                    fixAssisted = null
                    repair(setOf(f.id))
                }) { Text(Strings.tr("Réparer", "Repair")) }
            },
            dismissButton = { TextButton(onClick = { fixAssisted = null }) { Text(Strings.tr("Annuler", "Cancel")) } },
            title = { Text(Strings.tr("Réparer de façon assistée ?", "Repair with assistance?")) },
            text = { Text("${f.title}\n\n${f.detail}\n\n${Strings.tr("Cette réparation agit sur un répéteur ou un point d'accès — bien vérifier les conséquences avant de confirmer.", "This fix acts on a repeater or access point — check the impact before confirming.")}") },
        )
    }
}

/** The plain-language report shared with the client. */
internal fun doctorReport(c: Checkup, r: RepairReport?): String = buildString {
    // The heading line carries the checkup score out of 100 and its headline.
    appendLine("Diagnostic ObteLin — santé ${c.score}/100 (${c.headline})")
    for (area in Area.entries) {
        val items = c.findings.filter { it.area == area }
        if (items.isEmpty()) continue
        appendLine("\n${area.label}")
        items.forEach { f -> appendLine("  [${hIcon(f.health)}] ${f.title} : ${f.detail}") }
    }
    // The repair summary is appended only when a repair has finished for this checkup.
    if (r != null) appendLine("\nRéparation : ${r.healed.size} guérie(s), ${r.remaining.size} restant(s)")
}

/**
 * "Assistance à distance" - the seller opens one temporary, expiring admin account on the
 * client router so a technician can take over, each access visible and revocable.
 */
@Composable
fun RemoteAssistScreen() {
    // Uses the same dependencies as the doctor screen plus the system clipboard for copying the
    // access text.
    val repo = koinInject<RouterRepository>()
    val share = koinInject<ShareHelper>()
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val activeId by repo.activeRouterId.collectAsState()

    // Access settings default to the seller role and 60 minutes.
    var role by remember { mutableStateOf(AssistRole.SELLER) }
    var minutes by remember { mutableStateOf(60) }
    var note by remember { mutableStateOf("") }
    // The access created in this session; non-null shows the ready-to-send card.
    var pass by remember { mutableStateOf<AssistPass?>(null) }
    var grants by remember { mutableStateOf<List<AssistGrant>>(emptyList()) }
    var logins by remember { mutableStateOf<List<AdminLogin>>(emptyList()) }
    var shareSteps by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var shareText by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Last action message paired with success, driving the banner colour; null hides it.
    var log by remember { mutableStateOf<Pair<String, Boolean>?>(null) }

    // A new RemoteAssist is built per call from the repository's router operations.
    fun assist() = RemoteAssist(routerOps(repo))

    // Each list loads on its own, and a failed load keeps the previous list, so a grants failure
    // neither empties the display nor blocks the logins load.
    suspend fun reload() {
        grants = runCatching { assist().grants() }.getOrDefault(grants)
        logins = runCatching { assist().logins() }.getOrDefault(logins)
    }

    // An access panel belongs to the router it was opened on.
    LaunchedEffect(activeId) {
        // Clears the created access and both lists so nothing from the previous router stays on
        // screen.
        pass = null; shareText = ""; shareSteps = emptyList()
        grants = emptyList(); logins = emptyList()
        // Lists are only fetched when a router is active.
        if (activeId != null) reload()
    }

    // Runs one router operation at a time: a second call while busy is dropped. The block returns
    // the success message; any exception becomes a red banner with its message, or "?".
    fun act(block: suspend () -> String) {
        if (busy) return
        busy = true; log = null
        scope.launch {
            runCatching { block() }
                .onSuccess { log = it to true; reload() }
                .onFailure { log = (it.message ?: "?") to false }
            busy = false
        }
    }

    // imePadding keeps the note field above the keyboard inside the scrolling column.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        JpScreenHeader(
            title = Strings.tr("Assistance à distance", "Remote assistance"),
            subtitle = Strings.tr("Un accès temporaire au routeur, qui se ferme tout seul à l'heure choisie.",
                "A temporary router access that closes itself at the chosen time."),
        )

        /* Créer un accès */
        JpCard {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(Strings.tr("Créer un accès", "Create an access"), fontWeight = FontWeight.SemiBold)
                Text(Strings.tr("Un compte d'administration dédié est créé sur ton routeur. Le compte se supprime tout seul à l'heure choisie.",
                    "A dedicated administration account is created on your router. The account deletes itself at the chosen time."),
                    style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Selecting a chip replaces the role, so exactly one role is active.
                    FilterChip(role == AssistRole.SELLER, { role = AssistRole.SELLER }, { Text("Vendeur") })
                    FilterChip(role == AssistRole.TECH, { role = AssistRole.TECH }, { Text(Strings.tr("Technicien", "Technician")) })
                    FilterChip(role == AssistRole.READ_ONLY, { role = AssistRole.READ_ONLY }, { Text(Strings.tr("Lecture seule", "Read-only")) })
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        note, { note = it }, singleLine = true, label = { Text(Strings.tr("Note (optionnelle)", "Note (optional)")) },
                        modifier = Modifier.weight(1f),
                    )
                    Text("${Strings.tr("Durée", "Duration")} :", style = MaterialTheme.typography.bodySmall)
                    // The duration runs from 15 to 480 minutes in continuous steps, truncated to
                    // whole minutes; e.g. a slider position of 59.7 stores 59.
                    Slider(minutes.toFloat(), { minutes = it.toInt() }, valueRange = 15f..480f, modifier = Modifier.width(120.dp))
                    Text(Strings.tr("$minutes min", "$minutes min"), fontWeight = FontWeight.Bold)
                }
                // The created access is kept in pass; the note is cleared only after createAccess
                // returns, so a failure keeps what was typed.
                Button(
                    onClick = { act { pass = assist().createAccess(role, minutes, note); note = ""; Strings.tr("Accès créé.", "Access created.") } },
                    enabled = !busy,
                ) { Text(Strings.tr("Préparer l'accès", "Prepare the access")) }
            }
        }

        // The shareable text is rebuilt on every recomposition from the access and the share text
        // and steps kept in state.
        pass?.let { p ->
            val text = RemoteAssist.shareText(shareText, p, shareSteps)
            JpCard(border = BorderStroke(1.dp, ObteLinColors.success)) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(Strings.tr("Accès prêt — envoie-le au technicien", "Access ready — send it to the technician"), fontWeight = FontWeight.SemiBold)
                    Text(text, style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = {
                            share.share(Strings.tr("ObteLin — accès technicien", "ObteLin — technician access"), text)
                        }) { Text(Strings.tr("Envoyer au technicien", "Send to the technician")) }
                        // Copies the exact text shown above, the same text the share button sends.
                        OutlinedButton(onClick = { clipboard.setText(AnnotatedString(text)) }) { Text("Copier") }
                        // Removes the admin account by the access's username and only then hides
                        // the card; if removal throws, the card stays.
                        Button(
                            onClick = { act { assist().removeAdminByName(p.username); pass = null; "Accès coupé." } },
                            enabled = !busy,
                            colors = ButtonDefaults.buttonColors(containerColor = ObteLinColors.error),
                        ) { Text(Strings.tr("Couper cet accès", "Close this access")) }
                    }
                }
            }
        }

        // Shows the last act() result, green-tinted on success and red-tinted on failure.
        log?.let { (m, ok) ->
            Text(
                m,
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background((if (ok) ObteLinColors.success else ObteLinColors.error).copy(alpha = 0.13f)).padding(12.dp),
                fontSize = 13.sp,
            )
        }

        /* Accès ouverts */
        JpCard {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(Strings.tr("Accès ouverts", "Open access"), fontWeight = FontWeight.SemiBold)
                // Grants are keyed by id; only open grants offer a revoke action, and a blank note
                // falls back to a label built from the role.
                JpObjectList(
                    items = grants,
                    onRetry = { act { reload(); "Actualisé" } },
                    key = { it.id },
                    itemActions = { g ->
                        if (g.isOpen) JpListAction("Couper", ObteLinColors.error) {
                            act { assist().revokeGrant(g.id); reload(); "Accès coupé." }
                        } else null
                    },
                ) { g ->
                    JpListRow(
                        primary = g.note.ifBlank { "Accès de ${g.role.label}" },
                        secondary = g.username,
                        status = JpStatus(g.role.label, StatusKind.INFO),
                    )
                }
                HorizontalDivider()
                Text(Strings.tr("Comptes admin (internes du routeur)", "Admin accounts (router internals)"), fontWeight = FontWeight.SemiBold)
                // Router admin accounts are keyed by name; deletion is only offered for accounts
                // where isExact holds.
                JpObjectList(
                    items = logins,
                    empty = "Aucun compte.",
                    headers = listOf("Compte", "Groupe", "Source"),
                    key = { it.name },
                    itemActions = { a ->
                        if (a.isExact) JpListAction("Supprimer", ObteLinColors.error) {
                            act { assist().removeAdminByName(a.name); reload(); "Compte ${a.name} supprimé." }
                        } else null
                    },
                ) { a ->
                    JpListRow(
                        primary = a.name,
                        cells = listOf(a.group, a.source),
                        status = JpStatus(
                            when { a.isExact -> "Créé par ce logiciel"; a.controllable -> "Déclaratif"; else -> "Géré ailleurs" },
                            when { a.isExact -> StatusKind.OK; a.controllable -> StatusKind.WARN; else -> StatusKind.INFO },
                        ),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}
