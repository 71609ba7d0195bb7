/*
 * Shows a journal of vouchers that the expiry guard recorded as expired or removed, filtered by a
 * selectable calendar range, above a list of running vouchers due to end within 24 hours. The
 * active router id comes from the repository, and journal entries are read for that router. The
 * list is read again after every guard cycle started by `scan`, which runs on first display when
 * there is no report or no entries, and again from the header button. Check data comes from the
 * guard's `lastReport` flow, and the two formatters at the top render timestamps in the phone's
 * timezone.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.expiry.ExpiryGuardService
import com.obtelin.ticket.data.expiry.ExpiryJournal
import com.obtelin.ticket.data.expiry.VoucherCheck
import com.obtelin.ticket.data.expiry.VoucherHealth
import com.obtelin.ticket.data.expiry.VoucherHealthReport
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.components.JpActionCard
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.components.JpTone
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.minus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

import org.koin.compose.koinInject

/** "HH:mm" of an epoch-millis timestamp in the phone's local timezone. */
private fun hm(ms: Long): String {
    // Converts to local wall-clock time, so the same timestamp can read differently after a
    // timezone change.
    val time = Instant.fromEpochMilliseconds(ms).toLocalDateTime(TimeZone.currentSystemDefault())
    // Zero-pads both parts, so 9 h 5 min becomes "09:05".
    return time.hour.toString().padStart(2, '0') + ":" + time.minute.toString().padStart(2, '0')
}

/** Day header label: "Aujourd'hui", "Hier", or dd/MM/yyyy. */
private fun dayLabel(ms: Long): String {
    val zone = TimeZone.currentSystemDefault()
    // Compares whole local dates, not 24-hour spans: 23:59 yesterday gives "Hier" even one minute
    // later.
    val date = Instant.fromEpochMilliseconds(ms).toLocalDateTime(zone).date
    val today = Clock.System.now().toLocalDateTime(zone).date
    if (date == today) return "Aujourd'hui"
    if (date == today.minus(DatePeriod(days = 1))) return "Hier"
    // Older dates become dd/MM/yyyy, for example 3 March 2024 gives "03/03/2024".
    return date.dayOfMonth.toString().padStart(2, '0') + "/" +
        date.monthNumber.toString().padStart(2, '0') + "/" + date.year
}

/**
 * "Tickets expirés" — the journal of what the expiry guard kicked / erased,
 * day by day (today / hier / date), read from [ExpiryJournal].
 */
@Composable
fun ExpiredVouchersScreen(onBack: () -> Unit = {}, onAction: () -> Unit = {}) {
    val repo: RouterRepository = koinInject()
    val guard: ExpiryGuardService = koinInject()
    val journal: ExpiryJournal = koinInject()

    val activeId by repo.activeRouterId.collectAsState()
    val report by guard.lastReport.collectAsState()
    // Keyed on `activeId`, so switching routers rebuilds the list from the journal; a null id
    // gives an empty list.
    var entries by remember(activeId) {
        mutableStateOf(activeId?.let { journal.entries(it) }.orEmpty())
    }
    val scanningState = remember { mutableStateOf(false) }
    var scanning by scanningState
    val scope = rememberCoroutineScope()
    // 0 = aujourd'hui, 1 = hier, 2 = 7 jours, 3 = 30 jours.
    val rangeState = rememberSaveable { mutableStateOf(0) }
    var range by rangeState

    // The journal is read directly rather than observed, so entries must be re-read after each
    // cycle or the list would stay stale.
    suspend fun scan() {
        scanning = true
        guard.runCycle(true)
        entries = activeId?.let { journal.entries(it) }.orEmpty()
        scanning = false
    }
    // Runs again whenever the router changes, but only scans when no report exists yet or the
    // journal is empty, so reopening a filled screen does not trigger a cycle.
    LaunchedEffect(activeId) {
        if (report == null || entries.isEmpty()) scan()
    }

    // "Aujourd'hui" and "Hier" are full calendar days in the phone's local
    // timezone — NOT a rolling 24 h window, so a night cycle from yesterday at
    // 02:23 sits in "Hier" even when opened in the afternoon.
    val zone = TimeZone.currentSystemDefault()
    val nowNs = Clock.System.now()
    val today = nowNs.toLocalDateTime(zone).date
    // Range 2 starts six days before today's midnight, so "7 jours" means today plus six full
    // previous days; range 3 likewise covers 30 calendar days.
    val startMs = when (range) {
        0 -> today.atStartOfDayIn(zone).toEpochMilliseconds()                                     // today
        1 -> today.minus(DatePeriod(days = 1)).atStartOfDayIn(zone).toEpochMilliseconds()         // yesterday
        2 -> today.minus(DatePeriod(days = 6)).atStartOfDayIn(zone).toEpochMilliseconds()
        else -> today.minus(DatePeriod(days = 29)).atStartOfDayIn(zone).toEpochMilliseconds()
    }
    // Only "Hier" needs an upper bound (today's midnight); the other ranges are open-ended so they
    // include everything up to now.
    val endMs = if (range == 1) today.atStartOfDayIn(zone).toEpochMilliseconds() else Long.MAX_VALUE
    // The interval is half-open (start inclusive, end exclusive), and "clock" entries are never
    // counted or listed.
    val inRange = entries.filter { it.kind != "clock" && it.atMs >= startMs && it.atMs < endMs }
    // Entries whose kind is neither "expired" nor "removed" can still appear in the journal list
    // while counting in neither tile.
    val expiredInRange = inRange.filter { it.kind == "expired" }
    val removedInRange = inRange.filter { it.kind == "removed" }

    // Still-running vouchers whose countdown will reach 00:00 within the next 24
    // hours (<= 1440 min), soonest first.
    val soon = (report?.checks.orEmpty())
        .filter { it.health == VoucherHealth.RUNNING && !it.disabled && it.expiresAt != null }
        .map { c ->
            val left = c.expiresAt!!.toInstant(zone) - nowNs
            // `expiresAt` is read as local time in the phone's zone; for example expiry at 14:30
            // with now at 13:00 gives 90, while an already-passed expiry gives a negative value
            // that the next filter drops.
            c to left.inWholeMinutes
        }
        .filter { (_, mins) -> mins in 0..1440 } // within the next 24 hours
        .sortedBy { (_, mins) -> mins }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
    ) {
        // Last scan header with a manual re-scan.
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Dernière analyse", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Comparaison horaires du routeur · appareils expirés rencontrés",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The scan runs in the composition's scope, so leaving the screen cancels it.
                TextButton(onClick = { scope.launch { scan() } }) {
                    Text("Récupérer")
                }
            }
        }
        // This item is always emitted and is empty while not scanning, so the list structure stays
        // the same.
        item { ExpiredVouchersLoadingItem(scanningState)(this) }

        report?.let { rep ->
            item { ReportCard(rep, onOpenAccess = onBack, onOpenSettings = onAction) }
        }
        item { PeriodChipsItem(rangeState)(this) }
        // The "Expirés" and "Effacés" counts follow the selected range, while the last tile
        // counts every voucher due within 24 hours regardless of range.
        item { StatTilesItem(expiredInRange, removedInRange, soon)(this) }

        // Soon expiring — shown on the "Today" view only.
        if (soon.isNotEmpty() && range == 0) {
            item { ExpiringSoonHeader() }
            // Only the first 30 are listed while the tile shows the full count; the "s" prefix
            // keeps these keys apart from journal row keys, since LazyColumn keys must be unique.
            items(soon.take(30), key = { "s${it.first.name}" }) { (c, mins) ->
                VoucherCheckRow(c, "Expire dans ${humanMinutes(mins)}")
            }
        }

        item {
            Text("Journal", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
        if (inRange.isEmpty()) {
            item { EmptyExpiryState() }
        }
        // one day per section, freshest on top ("Aujourd'hui" / "Hier" / day);
        // day headers only on the 7- and 30-day views.
        var lastDay = ""
        // Newest entries come first, so consecutive entries share a day and one header per label
        // is enough; `lastDay` records the label most recently emitted.
        inRange.sortedByDescending { it.atMs }.forEach { e ->
            val day = dayLabel(e.atMs)
            // On "Aujourd'hui" and "Hier" every entry has the same day, so no headers are emitted
            // there.
            if (day != lastDay && range >= 2) {
                item(key = "d$day") { DayHeader(day) }
                lastDay = day
            }
            // Rows are keyed by the entry's own key, which must be unique across the whole list.
            item(key = e.key) { JournalRowItem(e)(this) }
        }
    }
}

/** A summary tile: a big coloured count over a small label. */
@Composable
internal fun StatTile(modifier: Modifier, label: String, value: Int, color: Color) {
    // Shows the count above its label in the given accent colour.
    JpCard(modifier = modifier, contentPadding = 12.dp) {
        Text(value.toString(), color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
    }
}

/** One journal row: icon + name + kicked/erased detail + time. */
@Composable
internal fun JournalRow(e: ExpiryJournal.Entry) {
    // Any kind other than "removed" gets the amber expired styling.
    val removed = e.kind == "removed"
    val accent = if (removed) ObteLinColors.error else ObteLinColors.amber
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Round badge tinted with the accent colour.
        Box(
            modifier = Modifier.size(34.dp).clip(CircleShape).background(accent.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center,
        ) {
            // The badge shows a multiplication sign for erased vouchers and a stopwatch glyph
            // otherwise.
            Text(
                if (removed) "\u00D7" else "\u23F1",
                color = accent,
                fontWeight = FontWeight.Bold,
            )
        }
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(e.name, fontWeight = FontWeight.SemiBold)
            // The detail text is given in both French and English and resolved through
            // `Strings.tr`.
            val detail = Strings.tr(
                if (removed) "Effacé du routeur" else "Expiré · connexion coupée",
                if (removed) "Erased from router" else "Expired · disconnected",
            )
            // The profile is appended only when it is not blank, which avoids a dangling
            // separator.
            Text(
                "$detail${if (e.profile.isNotBlank()) " · ${e.profile}" else ""}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Only the time is shown, because the day comes from the selected range or the section
        // header.
        Text(hm(e.atMs), style = MaterialTheme.typography.labelLarge)
    }
}

/** The last scan: its one-line status, with the way to the expiry assistant when vouchers or the
 *  engine need care, or to the setup when the router blocks its scheduler. */
@Composable
internal fun ReportCard(report: VoucherHealthReport, onOpenAccess: () -> Unit, onOpenSettings: () -> Unit) {
    val fine = report.engineHealthy && report.problems == 0
    JpActionCard(
        title = report.summary(),
        body = Strings.tr(
            "${report.checks.size} jeton(s) lus à ${hm(report.scannedAtEpochMs)}",
            "${report.checks.size} voucher(s) read at ${hm(report.scannedAtEpochMs)}",
        ),
        tone = if (fine) JpTone.Good else if (report.engineHealthy) JpTone.Warn else JpTone.Bad,
        actionLabel = when {
            report.schedulerBlocked -> Strings.tr("Configurer", "Set up")
            !fine -> Strings.tr("Réparer", "Repair")
            else -> null
        },
        onAction = if (report.schedulerBlocked) onOpenSettings else onOpenAccess,
    )
}

/** One running voucher: name, profile and when it ends. */
@Composable
internal fun VoucherCheckRow(c: VoucherCheck, detail: String) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surface).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            Text(c.name, fontWeight = FontWeight.SemiBold)
            Text(c.profile, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Text(detail, color = ObteLinColors.amber, style = MaterialTheme.typography.labelLarge)
    }
}

/** Minutes as "45 min" or "2 h 05". */
internal fun humanMinutes(mins: Long): String =
    if (mins < 60) "$mins min" else "${mins / 60} h ${(mins % 60).toString().padStart(2, '0')}"

/** A day's section title in the journal. */
@Composable
internal fun DayHeader(day: String) = JpSectionHeader(day)
