/*
 * Checks every configured router in parallel and turns each router's reachability, system
 * resources, active client count and voucher-expiry headline into a 0–100 score with a list of
 * issues. Results land one by one in a map keyed by router id. That map drives the progress bar,
 * the summary ring and the cards while it fills. evaluate is the only place that turns readings
 * into penalties. scoreColor, the filter and FleetSummary share the same 55/80 bands. Every fix
 * button makes its router active before calling the matching navigation callback.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterModelCatalog
import com.obtelin.ticket.domain.model.RouterReachability
import com.obtelin.ticket.domain.model.SystemResource
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.components.JpStageProgress
import com.obtelin.ticket.ui.components.RouterModelImage
import com.obtelin.ticket.ui.i18n.Strings.tr
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import kotlinx.coroutines.coroutineScope

import org.koin.compose.koinInject

/**
 * Contrôle de santé de toute la flotte, recalculé sur chaque routeur
 * (joignabilité + ressources système). Un score 0-100 par routeur (joignabilité,
 * latence, CPU, RAM, disque, version RouterOS, redémarrage récent, expiration
 * des jetons) et des correctifs lancés d'un clic depuis la liste.
 */
@Composable
fun FleetHealthScreen(
    onOpen: () -> Unit = {},
    onRepair: () -> Unit = {},
    onUpdate: () -> Unit = {},
    onExpiry: () -> Unit = {},
) {
    val repository: RouterRepository = koinInject()
    val preferences: AppPreferences = koinInject()
    // Read once per composition lifetime because remember has no key, so "Run again" re-checks
    // this same list rather than reloading it from the repository.
    val routers = remember { repository.listRouters() }
    // Results keyed by router id; the map is always replaced as a whole, which gives Compose a new
    // value to observe on each arrival.
    val healthState = remember { mutableStateOf<Map<String, RouterHealth>>(emptyMap()) }
    var health by healthState
    var loading by remember { mutableStateOf(false) }
    // Only serves as the LaunchedEffect key: incrementing it cancels any running check and starts
    // a fresh one.
    var reloadTick by remember { mutableStateOf(0) }
    // Filtre d'affichage : Tous / Critiques / À surveiller / Sains.
    var filter by rememberSaveable { mutableStateOf("ALL") }

    // Runs on first composition and again whenever reloadTick changes.
    LaunchedEffect(reloadTick) {
        loading = true
        // Clearing first restarts the counter at 0 / N and hides cards left over from the previous
        // run.
        health = emptyMap()
        // coroutineScope suspends until every per-router child has finished, so loading is cleared
        // only after the last result is in.
        coroutineScope {
            launchRouterChecks(routers, preferences, repository, healthState)
        }
        loading = false
    }

    // Keeps the configured router order and drops routers whose check has not finished yet.
    val all = routers.mapNotNull { health[it.id] }
    // Bands are BAD below 55, WARN 55–79 and OK from 80, matching scoreColor; any other key shows
    // everything. The ascending sort puts the worst routers first.
    val shown = all.filter {
        when (filter) {
            "BAD" -> it.score < 55
            "WARN" -> it.score in 55..79
            "OK" -> it.score >= 80
            else -> true
        }
    }.sortedBy { it.score }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        JpScreenHeader(
            title = tr("Santé des routeurs", "Router health"),
            subtitle = tr("Contrôle complet de tous vos sites.", "Full check of all your sites."),
        )
            // The progress bar is only visible while the check runs.
            if (loading) {
                JpStageProgress(
                    label = tr(
                        "Contrôle des routeurs… ${health.size} / ${routers.size}",
                        "Checking… ${health.size} / ${routers.size}",
                    ),
                    progress = if (routers.isEmpty()) {
                        // A null progress avoids dividing by zero with an empty fleet; otherwise,
                        // for example, 3 of 4 routers done gives 0.75.
                        null
                    } else {
                        health.size.toFloat() / routers.size
                    },
                )
            }
            // total is the whole fleet, so the summary can show "2 / 5 online" while results are
            // still arriving.
            FleetSummary(all, routers.size)

        // Filtre d'affichage de toute la flotte par niveau de santé.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs),
            verticalAlignment = Alignment.Top,
        ) {
            listOf(
                "ALL" to tr("Tous", "All"),
                "BAD" to tr("Critiques", "Critical"),
                "WARN" to tr("À surveiller", "Watch"),
                "OK" to tr("Sains", "Healthy"),
            ).forEach { (key, label) ->
                FilterChip(
                    selected = filter == key,
                    onClick = { filter = key },
                    label = { Text(label) },
                )
            }
        }

        // Each action makes the router active first, so the destination screen opens on that
        // router.
        shown.forEach { row ->
            HealthCard(
                health = row,
                onSelect = {
                    repository.setActive(row.router.id)
                    onOpen()
                },
                onAction = { action ->
                    repository.setActive(row.router.id)
                    when (action) {
                        HealthAction.REPAIR -> onRepair()
                        HealthAction.UPDATE -> onUpdate()
                        HealthAction.EXPIRY -> onExpiry()
                        HealthAction.OPEN -> onOpen()
                    }
                },
            )
        }
        // Disabled while loading, so a rerun cannot be requested in the middle of a check.
        JpPrimaryButton(
            text = if (loading) tr("Contrôle en cours…", "Checking…") else tr("Relancer le contrôle", "Run again"),
            onClick = { reloadTick++ },
            enabled = !loading,
        )
    }
}

/**
 * Starts from 100 and subtracts a penalty per failed check. For example, remote access down (15)
 * plus CPU at 70 % (5) plus RouterOS 6 (5) gives 75, which falls in the WARN band. Issues carry a
 * severity from 1 to 3 and an optional fix action.
 */
internal fun evaluate(
    router: RouterConfig,
    reach: RouterReachability?,
    res: SystemResource?,
    sessions: Int,
    guardSummary: String?,
): RouterHealth {
    val issues = mutableListOf<HealthIssue>()
    // 1. Joignabilité — tout part de là.
    if (reach == null || !reach.online) {
        issues += HealthIssue(tr("Routeur injoignable, en local comme à distance.", "Router unreachable."), 3, HealthAction.REPAIR)
        // An unreachable router short-circuits to score 0 with no resources and 0 sessions,
        // whatever the other inputs were.
        return RouterHealth(router, reach, null, 0, 0, issues)
    }
    var penalty = 0
    // Joignable seulement via le LAN alors qu'un accès public existe :
    // accès distant coupé.
    if (!reach.remote && (reach.hasRemote || router.hasPublicAccess())) {
        // The router answered, but not remotely, even though a remote path exists.
        penalty += 15
        issues += HealthIssue(tr("Accès distant coupé : joignable seulement en local.", "Remote access down."), 2, HealthAction.REPAIR)
    }
    // 2. Latence.
    if (reach.latencyMs > 800) {
        // Above 800 ms the router loses 10 points and gets an issue. From 301 to 800 ms it loses 4
        // points silently, and 300 ms or less costs nothing.
        penalty += 10
        issues += HealthIssue(tr("Réponse lente (${reach.latencyMs} ms).", "Slow (${reach.latencyMs} ms)."), 1)
    } else if (reach.latencyMs > 300) {
        penalty += 4
    }
    // Without resources, checks 3 to 7 are skipped, so a reachable router whose API failed is
    // scored only on access, latency and expiry.
    if (res != null) {
        // 3. Processeur.
        if (res.cpuLoadPercent >= 85) {
            penalty += 15
            issues += HealthIssue(tr("Processeur saturé (${res.cpuLoadPercent} %).", "CPU saturated."), 2)
        } else if (res.cpuLoadPercent >= 65) {
            penalty += 5
            issues += HealthIssue(tr("Processeur chargé (${res.cpuLoadPercent} %).", "CPU busy."), 1)
        }
        // 4. Mémoire.
        if (res.totalMemory > 0) {
            // The totalMemory guard ignores the percentage when the total is unknown. At 75–89 %
            // the router loses 5 points without an issue.
            if (res.usedMemoryPercent >= 90) {
                penalty += 15
                issues += HealthIssue(tr("Mémoire presque pleine (${res.usedMemoryPercent} %).", "Memory almost full."), 2)
            } else if (res.usedMemoryPercent >= 75) {
                penalty += 5
            }
        }
        // 5. Disque.
        if (res.totalHdd > 0 && res.usedHddPercent >= 90) {
            // Both conditions must hold: the total must be known and usage must be at least 90 %.
            penalty += 10
            issues += HealthIssue(tr("Stockage presque plein (${res.usedHddPercent} %).", "Storage almost full."), 2)
        }
        // 6. Version RouterOS v6.
        if (res.version.startsWith("6.")) {
            // Matches only version strings starting with "6."; the message shows just the first
            // space-separated token of the version.
            penalty += 5
            issues += HealthIssue(tr("RouterOS ${res.version.substringBefore(' ')} : version 6, mise à jour conseillée.", "RouterOS 6: update advised."), 1, HealthAction.UPDATE)
        }
        // 7. Redémarrage récent (< 1 h).
        val up = res.uptime.lowercase()
        // Uptime text with no w, d or h unit counts as under an hour, so "45m12s" is flagged and
        // "1h02m" is not. This adds an issue but no penalty.
        if (up.isNotBlank() && !up.contains('w') && !up.contains('d') && !up.contains('h')) {
            issues += HealthIssue(tr("Redémarré il y a moins d'une heure (${res.uptime}).", "Rebooted less than an hour ago."), 1)
        }
    }
    // 8. Expiration des jetons (résumé du garde déjà calculé).
    if (guardSummary != null && !guardSummary.contains("protégée", ignoreCase = true)) {
        // A null headline, when there was no API or the call failed, adds nothing. Otherwise the
        // router loses 15 points unless the headline contains that word, ignoring case.
        penalty += 15
        issues += HealthIssue(tr("Expiration des jetons : $guardSummary.", "Voucher expiry: $guardSummary."), 2, HealthAction.EXPIRY)
    }
    // The largest possible total penalty is 15+10+15+15+10+5+15 = 85, so a reachable router never
    // scores below 15; only unreachable routers reach 0.
    val score = (100 - penalty).coerceIn(0, 100)
    // Severity 3 comes first; the sort is stable, so issues of equal severity keep their check
    // order.
    return RouterHealth(router, reach, res, sessions, score, issues.sortedByDescending { it.severity })
}

/**
 * Same bands as the screen filter: 80 and above, 55 to 79, below 55.
 */
private fun scoreColor(score: Int): Color =
    when {
        score >= 80 -> ObteLinColors.success
        score >= 55 -> ObteLinColors.amber
        else -> ObteLinColors.error
    }

@Composable
private fun FleetSummary(all: List<RouterHealth>, total: Int) {
    // Integer average that truncates: scores 80 and 79 average to 79 (WARN, not OK). An empty list
    // gives 0.
    val avg = if (all.isEmpty()) 0 else all.sumOf { it.score } / all.size
    // The number and the ring animate toward the same average over 900 ms, so they move together
    // on each new result.
    val animated by animateIntAsState(avg, animationSpec = tween(900), label = "avg")
    val sweep by animateFloatAsState(
        targetValue = avg / 100f,
        animationSpec = tween(900, easing = FastOutSlowInEasing),
        label = "ring",
    )
    val color = scoreColor(avg)
    val ok = all.count { it.score >= 80 }
    val warn = all.count { it.score in 55..79 }
    val bad = all.count { it.score < 55 }
    // Only routers with a finished result can count as online, while total always covers the whole
    // fleet.
    val online = all.count { it.reach?.online == true }
    val clients = all.sumOf { it.sessions }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(
                Brush.linearGradient(
                    listOf(Color(0xFF0E2233), Color(0xFF0A1622)),
                ),
            )
            .border(1.dp, color.copy(alpha = 0.3f), RoundedCornerShape(24.dp))
            .padding(18.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(104.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Open gauge: a 270° track starting at 135° leaves the gap at the bottom.
            Canvas(modifier = Modifier.size(104.dp)) {
                val stroke = 10.dp.toPx()
                drawArc(
                    color = Color.White.copy(alpha = 0.07f),
                    startAngle = 135f,
                    sweepAngle = 270f,
                    useCenter = false,
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
                // The colored arc covers the same fraction of 270° as the score, so an average of
                // 75 sweeps 202.5°.
                drawArc(
                    color = color,
                    startAngle = 135f,
                    sweepAngle = 270f * sweep,
                    useCenter = false,
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    "$animated",
                    color = Color.White,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Black,
                )
                Text("/ 100", color = ObteLinColors.textMuted, fontSize = 11.sp)
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(tr("Note globale", "Overall score"), color = ObteLinColors.textSecondary, fontSize = 12.sp)
            SummaryLine(ObteLinColors.success, tr("$ok sains", "$ok healthy"))
            SummaryLine(ObteLinColors.amber, tr("$warn à surveiller", "$warn to watch"))
            SummaryLine(ObteLinColors.error, tr("$bad critiques", "$bad critical"))
            Text(
                tr("$online / $total en ligne · $clients clients connectés", "$online / $total online · $clients clients"),
                color = ObteLinColors.textMuted,
                fontSize = 11.sp,
            )
        }
    }
}

@Composable
private fun SummaryLine(color: Color, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(9.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(8.dp))
        Text(text, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun HealthCard(
    health: RouterHealth,
    onSelect: () -> Unit,
    onAction: (HealthAction) -> Unit,
) {
    val color = scoreColor(health.score)
    // Using the router id as the label gives each card's animation its own identity.
    val progress by animateFloatAsState(health.score / 100f, animationSpec = tween(800), label = health.router.id)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(ObteLinColors.surface)
            .border(1.dp, color.copy(alpha = 0.3f), RoundedCornerShape(20.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(54.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(ObteLinColors.surfaceElevated),
                contentAlignment = Alignment.Center,
            ) {
                // Prefers the configured board name and falls back to the one reported by the
                // router when the configured name is blank.
                RouterModelImage(
                    boardName = health.router.boardName.ifBlank { health.res?.boardName },
                    size = 46.dp,
                )
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    health.router.displayLabel(),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
                // Here the order is reversed: the board name reported live by the router wins over
                // the configured one.
                Text(
                    RouterModelCatalog.describe(health.res?.boardName ?: health.router.boardName).commercialName,
                    color = ObteLinColors.textMuted,
                    fontSize = 11.sp,
                    maxLines = 1,
                )
            }
            // Note du site.
            Box(
                modifier = Modifier.size(54.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Full-circle ring that starts at the top (−90°); for example, a score of 50 fills
                // 180°.
                Canvas(modifier = Modifier.size(54.dp)) {
                    val stroke = 5.dp.toPx()
                    drawArc(
                        color = Color.White.copy(alpha = 0.07f),
                        startAngle = -90f,
                        sweepAngle = 360f,
                        useCenter = false,
                        style = Stroke(width = stroke),
                    )
                    drawArc(
                        color = color,
                        startAngle = -90f,
                        sweepAngle = 360f * progress,
                        useCenter = false,
                        style = Stroke(width = stroke, cap = StrokeCap.Round),
                    )
                }
                Text("${health.score}", color = color, fontSize = 16.sp, fontWeight = FontWeight.Black)
            }
        }
        // Ressources + sessions.
        val reach = health.reach
        // Metrics only appear for online routers, because offline results carry no resources.
        if (reach != null && reach.online) {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Metric(if (reach.local) tr("Local", "Local") else tr("Distant", "Remote"))
                // A negative latency is hidden rather than shown as a value.
                if (reach.latencyMs >= 0) Metric("${reach.latencyMs} ms")
                health.res?.let { res ->
                    Metric("CPU ${res.cpuLoadPercent} %")
                    if (res.totalMemory > 0) Metric("RAM ${res.usedMemoryPercent} %")
                    if (res.version.isNotBlank()) Metric("ROS ${res.version.substringBefore(' ')}")
                    if (res.uptime.isNotBlank()) Metric("⏱ ${res.uptime}")
                }
                Metric("👥 ${health.sessions}")
            }
        }
        // Problèmes détectés + correctifs.
        if (health.issues.isEmpty()) {
            Text(tr("✓ Tout est en ordre.", "✓ All good."), color = ObteLinColors.success, fontSize = 13.sp)
        } else {
            health.issues.forEach { issue ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Dot color follows severity: 3 (only set for unreachable routers) is red, 2
                    // amber, anything else cyan.
                    Box(
                        Modifier.size(8.dp).clip(CircleShape).background(
                            when (issue.severity) {
                                3 -> ObteLinColors.error
                                2 -> ObteLinColors.amber
                                else -> ObteLinColors.cyan
                            },
                        ),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        issue.text,
                        modifier = Modifier.weight(1f),
                        color = ObteLinColors.textSecondary,
                        fontSize = 13.sp,
                    )
                    // Only issues carrying an action get a button; onAction makes the router
                    // active before navigating.
                    issue.action?.let { action ->
                        TextButton(onClick = { onAction(action) }) {
                            Text(
                                when (action) {
                                    HealthAction.REPAIR -> tr("Réparer", "Repair")
                                    HealthAction.UPDATE -> tr("Mettre à jour", "Update")
                                    HealthAction.EXPIRY -> tr("Corriger", "Fix")
                                    HealthAction.OPEN -> tr("Ouvrir", "Open")
                                },
                                color = ObteLinColors.signal,
                            )
                        }
                    }
                }
            }
        }
        // Rend ce routeur actif puis l'ouvre.
        OutlinedButton(
            onClick = onSelect,
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
        ) {
            Text(tr("Ouvrir", "Open"))
        }
    }
}

/**
 * Small rounded pill used for each one-line metric in a card's scrollable row.
 */
@Composable
private fun Metric(text: String) {
    Text(
        text,
        modifier = Modifier
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.06f))
            .padding(horizontal = 9.dp, vertical = 4.dp),
        color = ObteLinColors.textSecondary,
        fontSize = 11.sp,
    )
}
