/*
 * Builds the activity feed screen by merging journal events from ActivityAssistant with online and
 * offline alerts from RouterMonitor into one list of FeedItem rows. Both sources are collected as
 * Compose state, so any new emission rebuilds the merged list. Filtering by group and by router
 * happens on each recomposition. An optional notification settings card writes each toggle
 * straight back to AppPreferences. The time the feed was last seen is captured on entry, and the
 * seen marker is moved forward only when the screen leaves composition.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.expiry.ActivityEvent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.expiry.ActivityAssistant
import com.obtelin.ticket.data.expiry.ActivityKind
import com.obtelin.ticket.data.monitor.RouterMonitor
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.koin.compose.koinInject

/** Ligne unifiée du flux, qu'elle vienne du journal ou des bascules du moniteur. */
internal data class FeedItem(
    val key: String,
    val group: String,            // SALES | VOUCHERS | ROUTER
    val title: String,
    val detail: String,
    val at: Long,
    val tint: Color,
    val glyph: String,
    val routerId: String,
)

/**
 * Age is measured in whole seconds from now. A timestamp in the future gives a negative value, so
 * it falls into the first branch.
 */
private fun whenLabel(at: Long): String {
    val sec = (Clock.System.now().toEpochMilliseconds() - at) / 1000
    /**
     * For example, 90 s gives "il y a 1 min" and 3599 s gives "il y a 59 min", since the division
     * truncates.
     */
    if (sec < 60) return "à l'instant"
    if (sec < 3600) return "il y a ${sec / 60} min"
    /**
     * Beyond an hour, the label uses the device's local clock time. The day word comes from the
     * local calendar date.
     */
    val t = Instant.fromEpochMilliseconds(at).toLocalDateTime(TimeZone.currentSystemDefault())
    val hhmm = "${t.hour.toString().padStart(2, '0')}:${t.minute.toString().padStart(2, '0')}"
    val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
    return when {
        // Découpage par jour civil local.
        t.date == today     -> "aujourd'hui $hhmm"
        // An event dated on the previous calendar day is labelled "hier".
        t.date.toEpochDays() == today.toEpochDays() - 1 -> "hier $hhmm"
        else -> "${t.dayOfMonth}/${t.monthNumber} $hhmm"
    }
}

/**
 * Le flux d'activité. Deux sources, une seule liste : les événements captés
 * par [ActivityAssistant] (vente, expiration, suppression, rapport) et les
 * bascules en ligne / hors ligne du [RouterMonitor].
 *
 * Filtrable par groupe et par routeur.
 */
@Composable
fun NotificationCenterScreen(onNavigateToExpiredLog: () -> Unit = {}) {
    val assistant: ActivityAssistant = koinInject()
    val preferences: AppPreferences = koinInject()
    // Whether the settings card is open; rememberSaveable keeps it open across configuration
    // changes.
    val banniere = rememberSaveable { mutableStateOf(false) }
    val repo: RouterRepository = koinInject()
    // Read once per composition lifetime, so routers added while the screen is open do not show up
    // in the filters or in name lookups.
    val routeurs = remember { repo.listRouters() }
    // A null value means no router filter, so every router's items are shown.
    val filtreRouteur = rememberSaveable { mutableStateOf<String?>(null) }
    val monitor: RouterMonitor = koinInject()
    val events by assistant.events.collectAsState()
    val upAlerts by monitor.alerts.collectAsState()
    // "ALL" disables group filtering. Any other value must match a FeedItem group string exactly.
    val groupe = rememberSaveable { mutableStateOf("ALL") }

    // L'écran vaut consultation : on remet le compteur à zéro en le quittant.
    val lastSeen = remember { assistant.lastSeenMs() }
    // Runs only when the screen leaves composition, so the unread count does not reset while the
    // user is still reading.
    DisposableEffect(Unit) { onDispose { assistant.markSeen() } }

    // Keyed on both collected lists, so the mapping reruns only when either source emits a new
    // list.
    val items = remember(events, upAlerts) {
        val fromJournal = events.map { ev ->
            val (tint, groupe, glyph) = when (ev.kind) {
                ActivityKind.SOLD    -> Triple(ObteLinColors.success, "SALES", "+")
                ActivityKind.EXPIRED -> Triple(ObteLinColors.amber, "VOUCHERS", "⏱")
                ActivityKind.REMOVED -> Triple(ObteLinColors.error, "VOUCHERS", "×")
                ActivityKind.REPORT  -> Triple(ObteLinColors.signal, "SALES", "Σ")
                ActivityKind.INFO    -> Triple(ObteLinColors.cyan, "ROUTER", "i")
            }
            FeedItem(ev.id, groupe, ev.title, ev.body, ev.atEpochMs, tint, glyph, ev.routerId)
        }
        val fromMonitor = upAlerts.map { a ->
            val title = "${a.routerName} · ${a.kind.name.lowercase().replace('_', ' ')}"
            // A blank detail is replaced by a bilingual reachability message chosen from the
            // online flag.
            val body = a.detail.ifBlank {
                if (a.online) Strings.tr("Routeur joignable", "Router reachable")
                else Strings.tr("Routeur injoignable", "Router unreachable")
            }
            // The key combines timestamp, router id and kind, so two alerts get different keys
            // whenever any of these differ.
            FeedItem(
                "a${a.epochMs}${a.routerId}${a.kind}", "ROUTER", title, body,
                at = a.epochMs,
                tint = if (a.online) ObteLinColors.cyan else ObteLinColors.error,
                glyph = if (a.online) "●" else "!",
                routerId = a.routerId,
            )
        }
        // Journal and monitor items are merged and sorted newest first.
        (fromJournal + fromMonitor).sortedByDescending { it.at }
    }
    // Recomputed on every recomposition from the remembered items, so changing either filter needs
    // no extra keys.
    val filtered = items.filter { if (groupe.value == "ALL") true else it.group == groupe.value }
                        .filter { f -> filtreRouteur.value?.let { f.routerId == it } ?: true }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
    ) {
        // En-tête, toujours présent.
        item {
            // Receives the banner state so it can toggle the settings card.
            ActivityHeader(banniere, assistant, events)
        }
        // Réglages de notification, dépliés à la demande.
        if (banniere.value) {
            item { NotificationSettingsCard(preferences) }
        }
        item { ScreenToolbar(onNavigateToExpiredLog, events) }
        // Filtres par groupe.
        item { GroupFilterRow(groupe, items) }
        // Filtre par routeur — seulement s'il y en a plusieurs. Sinon c'est
        // une rangée d'un bouton qui ne filtre rien.
        if (routeurs.size > 1 || filtreRouteur.value != null) {
            // Receives the unfiltered items and lastSeen, so this row can work with the whole feed
            // rather than the filtered view.
            item { NotificationCenterScreenFilterRow(filtreRouteur, routeurs, items, lastSeen) }
        }

        // The empty placeholder is added after the header items, so the header, toolbar and
        // filters stay visible when nothing matches.
        if (filtered.isEmpty()) {
            item { ActivityEmpty() }
        }
        // Rows use the FeedItem key, which lets Compose keep row identity when the list is rebuilt
        // or filtered.
        items(filtered, key = { it.key }) { item -> FeedRow(item, lastSeen, routeurs, filtreRouteur) }
    }
}

/**
 * Returns null when no configured router has this id. A blank name falls back to the router's
 * host.
 */
private fun routerName(routeurs: List<RouterConfig>, routerId: String): String? =
    routeurs.firstOrNull { it.id == routerId }?.let { it.name.ifBlank { it.host } }

/**
 * Les interrupteurs de notification, présélectionnés depuis [AppPreferences]
 * et réécrits à chaque bascule.
 */
@Composable
private fun NotificationSettingsCard(preferences: AppPreferences) {
    // Chaque réglage a son état, relu depuis les préférences et réécrit à la
    // volée.
    val activity = remember { mutableStateOf(preferences.activityNotifications) }
    // Every value is read once when the card enters composition. Closing and reopening the banner
    // reads the preferences again.
    val sales    = remember { mutableStateOf(preferences.notifySales) }
    val expired  = remember { mutableStateOf(preferences.notifyExpired) }
    val removed  = remember { mutableStateOf(preferences.notifyRemoved) }
    val expSoon  = remember { mutableStateOf(preferences.notifyExpiringSoon) }
    val daily    = remember { mutableStateOf(preferences.dailyReportEnabled) }
    val hour     = remember { mutableStateOf(preferences.dailyReportHour) }

    // Each switch below updates its local state and the matching preference in the same callback,
    // keeping the two equal.
    JpCard {
        Text(
            Strings.tr("Ce que je veux recevoir", "What I want to receive"),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
        )

        SettingLine(
            title = Strings.tr("Notifications d'activité", "Activity notifications"),
            subtitle = Strings.tr("Interrupteur général", "Master switch"),
            checked = activity.value,
            onCheckedChange = { v -> activity.value = v; preferences.activityNotifications = v },
        )
        // The per-kind switches are greyed out while the master switch is off. Their stored values
        // are left unchanged, so they come back as they were.
        SettingLine(
            title = Strings.tr("Jeton vendu / connecté", "Voucher sold"),
            subtitle = Strings.tr("À la première connexion d'un client", "On first login"),
            checked = sales.value,
            enabled = activity.value,
            onCheckedChange = { v -> sales.value = v; preferences.notifySales = v },
        )
        SettingLine(
            title = Strings.tr("Jeton expiré", "Voucher expired"),
            subtitle = Strings.tr("Dès que le routeur coupe la connexion", "When the router cuts access"),
            checked = expired.value,
            enabled = activity.value,
            onCheckedChange = { v -> expired.value = v; preferences.notifyExpired = v },
        )
        SettingLine(
            title = Strings.tr("Jeton effacé", "Voucher erased"),
            subtitle = Strings.tr(
                "Quand un jeton expiré est retiré du routeur",
                "When an expired voucher is removed",
            ),
            checked = removed.value,
            enabled = activity.value,
            onCheckedChange = { v -> removed.value = v; preferences.notifyRemoved = v },
        )
        SettingLine(
            title = Strings.tr("Expire bientôt", "Expiring soon"),
            subtitle = Strings.tr("30 minutes avant la fin d'un jeton", "30 minutes before the end"),
            checked = expSoon.value,
            enabled = activity.value,
            onCheckedChange = { v -> expSoon.value = v; preferences.notifyExpiringSoon = v },
        )
        // The subtitle interpolates the currently selected hour, so picking a chip updates the
        // text immediately.
        SettingLine(
            title = Strings.tr("Bilan du jour", "Daily report"),
            subtitle = Strings.tr(
                "Recette et jetons vendus, chaque jour à ${hour.value}h",
                "Revenue and sales at ${hour.value}h",
            ),
            checked = daily.value,
            enabled = activity.value,
            onCheckedChange = { v -> daily.value = v; preferences.dailyReportEnabled = v },
        )
        // Hour chips appear only when both the daily report and the master switch are on.
        if (daily.value && activity.value) {
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only these hours are offered. A stored hour outside this list leaves every chip
                // unselected until one is tapped.
                listOf(7, 12, 18, 20, 21, 22).forEach { h ->
                    FilterChip(
                        selected = hour.value == h,
                        onClick = { hour.value = h; preferences.dailyReportHour = h },
                        label = { HourLabel(h) },
                    )
                }
            }
        }
    }
}

@Composable
private fun SettingLine(
    title: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // weight(1f) lets the text column take all remaining width, which pushes the switch to the
        // row's end.
        Column(Modifier.weight(1f).padding(end = 10.dp)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            Text(
                subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The caller's callback receives the new value. When enabled is false, the switch ignores
        // taps.
        Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
    }
}

/** Title with the unread count since the last visit, and the button that opens the notification settings. */
@Composable
private fun ActivityHeader(banniere: MutableState<Boolean>, assistant: ActivityAssistant, events: List<ActivityEvent>) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(Strings.notificationsLabel, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(
                Strings.tr("${assistant.unreadCount()} nouveau(x) sur ${events.size}", "${assistant.unreadCount()} new of ${events.size}"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        IconButton(onClick = { banniere.value = !banniere.value }) {
            Icon(Icons.Filled.Settings, contentDescription = Strings.tr("Réglages des notifications", "Notification settings"))
        }
    }
}

/** The jump to the expired-voucher log. */
@Composable
private fun ScreenToolbar(onNavigateToExpiredLog: () -> Unit, events: List<ActivityEvent>) {
    val expired = events.count { it.kind == ActivityKind.EXPIRED }
    OutlinedButton(onClick = onNavigateToExpiredLog, modifier = Modifier.fillMaxWidth()) {
        Text(Strings.tr("Journal des jetons expirés ($expired)", "Expired voucher log ($expired)"))
    }
}

/** One chip per group (all, sales, vouchers, router), each with its item count. */
@Composable
private fun GroupFilterRow(groupe: MutableState<String>, items: List<FeedItem>) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs)) {
        listOf(
            "ALL" to Strings.tr("Tout", "All"),
            "SALES" to Strings.tr("Ventes", "Sales"),
            "VOUCHERS" to Strings.tr("Jetons", "Vouchers"),
            "ROUTER" to Strings.tr("Routeurs", "Routers"),
        ).forEach { (key, label) ->
            val count = if (key == "ALL") items.size else items.count { it.group == key }
            FilterChip(selected = groupe.value == key, onClick = { groupe.value = key }, label = { Text("$label ($count)") })
        }
    }
}

@Composable
private fun ActivityEmpty() {
    Text(
        Strings.tr("Aucune activité pour l'instant", "No activity yet"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.fillMaxWidth().padding(vertical = ObteLinSpacing.lg),
    )
}

/** One feed row: its glyph in its colour, title, detail, when, and its router (a tap filters on it); bold while unread. */
@Composable
private fun FeedRow(item: FeedItem, lastSeen: Long, routeurs: List<RouterConfig>, filtreRouteur: MutableState<String?>) {
    val unread = item.at > lastSeen
    JpCard {
        Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(32.dp).background(item.tint, CircleShape), contentAlignment = Alignment.Center) {
                Text(item.glyph, color = Color.White, fontWeight = FontWeight.Bold)
            }
            Column(Modifier.weight(1f)) {
                Text(item.title, fontWeight = if (unread) FontWeight.Bold else FontWeight.Normal)
                if (item.detail.isNotBlank()) Text(item.detail, style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs)) {
                    Text(whenLabel(item.at), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    routerName(routeurs, item.routerId)?.let { name ->
                        Text(
                            name,
                            style = MaterialTheme.typography.labelSmall,
                            color = ObteLinColors.cyan,
                            modifier = Modifier.clickable { filtreRouteur.value = item.routerId },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun HourLabel(h: Int) {
    Text("${h}h")
}
