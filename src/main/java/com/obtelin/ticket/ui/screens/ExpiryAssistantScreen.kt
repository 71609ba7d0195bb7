/*
 * Reads the router's expiry state, lets the user set guard, notification, retention and timezone
 * options, and installs or repairs the router-side expiry guard. When the screen opens, and
 * whenever the active router changes, a LaunchedEffect calls refreshExpiryDiagnostics, which
 * connects through RouterRepository and either fills the diagnostics shown in the health strip or
 * sets statusError. Switches and chips write to AppPreferences at the same moment as their local
 * state, so there is no separate save step. The primary button runs
 * ExpiryGuardService.setupExpirySystem on the IO dispatcher and streams its progress into working.
 * Afterwards it always re-reads diagnostics, so the strip shows what the router actually reports.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.obtelin.ticket.data.expiry.ExpiryGuardService
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.ExpiryDiagnostics
import com.obtelin.ticket.data.repository.ExpirySetupReport
import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.components.HealthItem
import com.obtelin.ticket.ui.components.JpActionCard
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpHealthStrip
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.components.JpStageProgress
import com.obtelin.ticket.ui.components.JpTone
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.navigation.LocalActiveRouterId
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.compose.koinInject

/**
 * Assistant d'expiration — installe le gardien sur le routeur, qui
 * fait expirer chaque jeton à l'heure prévue même si le téléphone est éteint,
 * et règle l'horloge du routeur.
 */
@Composable
fun ExpiryAssistantScreen(onBack: () -> Unit = {}, onOpenVouchers: () -> Unit = {}) {
    val planRepository = koinInject<PlanRepository>()
    val routerRepository = koinInject<RouterRepository>()
    val preferences = koinInject<AppPreferences>()
    val service = koinInject<ExpiryGuardService>()
    // activeRouterId keys both the LaunchedEffect and the diagnostics state, so switching routers
    // throws away the old readings and starts a new read.
    val activeRouterId = LocalActiveRouterId.current
    val scope = rememberCoroutineScope()

    // Seeded from the device timezone and kept with rememberSaveable, so an edited value survives
    // configuration changes. It is never written to preferences here; it is only passed to setup
    // as timezoneLabel.
    var timezone by rememberSaveable { mutableStateOf(planRepository.deviceTimezone()) }
    // This and retentionDays are local copies of preference values, and every setter below updates
    // the copy and the preference together.
    var guardEnabled by remember { mutableStateOf(preferences.expiryGuardEnabled) }
    var retentionDays by remember { mutableStateOf(preferences.expiryRetentionDays) }
    // Reset to null when the router changes, which hides the health strip until the new read
    // succeeds.
    var diagnostics by remember(activeRouterId) { mutableStateOf<ExpiryDiagnostics?>(null) }
    // Result of the last setup run. It is cleared on each button press, so a failed run leaves no
    // stale report on screen.
    var report by remember { mutableStateOf<ExpirySetupReport?>(null) }
    // Progress fraction from 0 to 1 plus a stage label. Null means idle, and any non-null value
    // also disables the primary button.
    var working by remember { mutableStateOf<Pair<Float, String>?>(null) }
    // Message from the last failed read or setup, and null hides the error card. An exception with
    // a null message also yields null, so no card is shown in that case.
    var statusError by remember { mutableStateOf<String?>(null) }

    // Lit l'état réel (horloge, gardien, forfaits protégés) dès l'ouverture.
    LaunchedEffect(activeRouterId) {
        // Fixed 0.3 stage while the read runs. refreshExpiryDiagnostics catches ordinary failures
        // itself, so the next line is reached whether or not the read succeeds.
        working = 0.3f to Strings.tr("Lecture de l'horloge et du gardien…", "Reading clock and guard…")
        refreshExpiryDiagnostics(routerRepository, planRepository, { diagnostics = it }, { statusError = it })
        working = null
    }

    // Device zone first, then a fixed list. distinct drops a repeat, so a device zone of
    // Africa/Kinshasa appears only once, at the front. The list is built once per composition
    // lifetime.
    val zoneSuggestions = remember {
        listOf(
            planRepository.deviceTimezone(), "Africa/Lubumbashi", "Africa/Kinshasa",
            "Africa/Nairobi", "Africa/Lagos", "Europe/Paris", "UTC",
        ).distinct()
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        JpScreenHeader(
            title = Strings.expiryAssistant,
            subtitle = Strings.tr(
                "Le gardien installé sur le routeur fait expirer chaque jeton à l'heure prévue, même téléphone éteint.",
                "The guard installed on the router expires every voucher on time, even with the phone off.",
            ),
        )

        // The progress bar shows only while working holds a pair.
        working?.let { JpStageProgress(label = it.second, progress = it.first) }

        statusError?.let {
            // Retry calls the same refresh but does not set working, so no progress bar appears
            // and the install button stays enabled during the retry.
            JpActionCard(
                title = Strings.tr("Routeur injoignable", "Router unreachable"),
                message = it,
                tone = JpTone.Bad,
                actionLabel = Strings.tr("Réessayer", "Retry"),
                onAction = {
                    scope.launch {
                        refreshExpiryDiagnostics(routerRepository, planRepository, { diagnostics = it }, { statusError = it })
                    }
                },
            )
        }

        // ── État réel lu sur le routeur ─────────────────────────────
        diagnostics?.let { d ->
            val guardOk = d.guardUpToDate(retentionDays)
            // Drift is shown as absolute minutes: a drift of -12 gives "Wrong (12 min)". A null
            // drift makes the suffix null, orEmpty turns it into "", and the label is just
            // "Wrong".
            val clockTx = if (d.clockLooksWrong) {
                d.clockDriftMinutes?.let { " (${if (it < 0) -it else it} min)" }.orEmpty().let {
                    Strings.tr("Fausse", "Wrong") + it
                }
            } else {
                Strings.tr("Réglée", "OK")
            }
            // guardOk is computed with the current retentionDays, so picking another retention
            // chip recomposes the strip. The guard tone is Good only when guardOk is true; an
            // outdated guard and a missing one are both Bad and differ only in label. Zero
            // protected plans gives Warn.
            JpHealthStrip(
                items = listOf(
                    HealthItem(
                        Strings.tr("Gardien", "Guard"),
                        if (guardOk) Strings.tr("À jour", "Up to date")
                        else if (d.guardInstalled) Strings.tr("À mettre à jour", "Outdated")
                        else Strings.tr("Absent", "Missing"),
                        if (guardOk) JpTone.Good else JpTone.Bad,
                    ),
                    HealthItem(Strings.tr("Horloge", "Clock"), clockTx, if (d.clockLooksWrong) JpTone.Bad else JpTone.Good),
                    HealthItem(
                        Strings.tr("Forfaits protégés", "Protected plans"),
                        "${d.currentProfiles.size}",
                        if (d.currentProfiles.isNotEmpty()) JpTone.Good else JpTone.Warn,
                    ),
                ),
            )
            // Shows the router clock as read, or an ellipsis when no clock value came back.
            Text(
                d.clock?.display ?: "…",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        JpCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        Strings.tr("Gardien automatique", "Automatic guard"),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        Strings.tr(
                            "Vérifie et répare à chaque connexion et toutes les 15 minutes. Recommandé.",
                            "Checks and repairs on every connection and every 15 minutes. Recommended.",
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Persists the choice at once; nothing else on this screen reads guardEnabled.
                Switch(checked = guardEnabled, onCheckedChange = {
                    guardEnabled = it
                    preferences.expiryGuardEnabled = it
                })
            }
        }

        JpCard {
            // These two states live inside this card's content, so they are initialised from
            // preferences the first time the card composes.
            var notificationsOn by remember { mutableStateOf(preferences.activityNotifications) }
            var reportHour by remember { mutableStateOf(preferences.dailyReportHour) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        Strings.tr("Notifications d'activité", "Activity notifications"),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        Strings.tr(
                            "Jeton vendu, expiré ou supprimé, et bilan du jour (recette, jetons vendus).",
                            "Voucher sold, expired or deleted, and a daily summary (revenue, vouchers sold).",
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Switch(checked = notificationsOn, onCheckedChange = {
                    notificationsOn = it
                    preferences.activityNotifications = it
                })
            }
            // The hour chips are hidden while notifications are off, but the stored hour is kept.
            if (notificationsOn) {
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs),
                ) {
                    Text(Strings.tr("Bilan à", "Summary at"), modifier = Modifier.align(Alignment.CenterVertically))
                    // Only 18 to 22 are offered. A stored hour outside this range leaves every
                    // chip unselected.
                    listOf(18, 19, 20, 21, 22).forEach { hour ->
                        FilterChip(
                            selected = reportHour == hour,
                            onClick = {
                                reportHour = hour
                                preferences.dailyReportHour = hour
                            },
                            label = { Text("${hour}h") },
                        )
                    }
                }
            }
        }

        JpCard {
            JpSectionHeader(
                Strings.tr("Après l'expiration", "After expiry"),
                subtitle = Strings.tr(
                    "Le jeton est désactivé tout de suite, puis supprimé du routeur après ce délai. Les ventes sont comptées avant.",
                    "The voucher is disabled immediately, then removed after this delay. Sales are counted first.",
                ),
            )
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs),
            ) {
                // Values are days, stored unchanged in expiryRetentionDays. By their labels, 0
                // means immediately and -1 means never.
                listOf(
                    0 to Strings.tr("Tout de suite", "Immediately"),
                    3 to "3 j", 7 to "7 j", 30 to "30 j", -1 to Strings.tr("Jamais", "Never"),
                ).forEach { (days, label) ->
                    FilterChip(
                        selected = retentionDays == days,
                        onClick = {
                            retentionDays = days
                            preferences.expiryRetentionDays = days
                        },
                        label = { Text(label) },
                    )
                }
            }
        }

        JpCard {
            JpSectionHeader(Strings.timezone)
            // Free text, checked here only for non-blank by the button's enabled rule, then passed
            // as-is to setupExpirySystem.
            OutlinedTextField(
                value = timezone,
                onValueChange = { timezone = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                shape = MaterialTheme.shapes.medium,
            )
            Text(
                Strings.timezoneAutoHint,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs),
            ) {
                // A chip is selected only when the field text matches its zone exactly, so a
                // single edited character deselects it.
                zoneSuggestions.forEach { zone ->
                    FilterChip(selected = timezone == zone, onClick = { timezone = zone }, label = { Text(zone) })
                }
            }
        }

        // ── Action ──────────────────────────────────────────────────
        JpPrimaryButton(
            label = if (working != null) Strings.configuring
            else Strings.tr("Installer / réparer le gardien", "Install / repair the guard"),
            enabled = working == null && timezone.isNotBlank(),
            onClick = {
                report = null
                scope.launch {
                    // Starts at 5% before connecting. The callback passed to setupExpirySystem
                    // then replaces the pair with its own progress and label.
                    working = 0.05f to Strings.applyingProgress
                    try {
                        // Connection and router calls run off the main thread. The router must be
                        // connected before setup starts, hence the order of the two calls.
                        withContext(Dispatchers.IO) {
                            routerRepository.ensureConnected()
                            // report is assigned only when setup returns. If it throws, report
                            // stays null because the click already cleared it.
                            report = service.setupExpirySystem(timezoneLabel = timezone) { p, l ->
                                working = p to l
                            }
                        }
                        // A successful run clears any error left over from an earlier read or run.
                        statusError = null
                    } catch (e: CancellationException) {
                        // Rethrown so that leaving the screen cancels the work instead of showing
                        // it as an error. On the JVM, kotlinx coroutine cancellation uses this
                        // same exception type.
                        throw e
                    } catch (e: Exception) {
                        // Failures during connection or setup surface through the same error card
                        // used for reads, whose Retry only re-reads diagnostics.
                        statusError = e.message
                    } finally {
                        // finally runs on success, failure and cancellation, so the button is
                        // always re-enabled. The re-read skips ensureConnected and turns any
                        // failure into null, which hides the strip.
                        working = null
                        // Relit l'état réel pour confirmer le résultat au lieu de deviner.
                        diagnostics = runCatching { planRepository.expiryDiagnostics() }.getOrNull()
                    }
                }
            },
        )

        // allOk selects both title and tone. The message lists clock and plan results, e.g.
        // profilesOk 4 of profilesTotal 5 gives "Protected plans: 4/5", followed by the failed
        // profile names and then the error, each on its own line when present.
        report?.let { r ->
            JpActionCard(
                title = if (r.allOk) Strings.expirySetupOk else Strings.tr("Installation partielle", "Partial setup"),
                message = Strings.tr(
                    "Horloge : ${if (r.clockOk) "réglée" else "à vérifier"} · " +
                        "Forfaits protégés : ${r.profilesOk}/${r.profilesTotal}",
                    "Clock: ${if (r.clockOk) "set" else "to check"} · Protected plans: ${r.profilesOk}/${r.profilesTotal}",
                ) + (if (r.failedProfiles.isNotEmpty()) "\n" + r.failedProfiles.joinToString(", ") else "") +
                    (r.error?.let { "\n$it" } ?: ""),
                tone = if (r.allOk) JpTone.Good else JpTone.Warn,
                actionLabel = null,
            )
        }

        // ── Raccourcis utiles ──────────────────────────────────────
        JpActionCard(
            title = Strings.tr("Voir l'état de chaque jeton", "See every voucher's state"),
            message = Strings.tr(
                "Expirés encore actifs, jetons mal générés, suppression et désactivation par lot.",
                "Expired but active, faulty vouchers, bulk delete and disable.",
            ),
            tone = JpTone.Info,
            actionLabel = Strings.tr("Ouvrir", "Open"),
            onAction = onOpenVouchers,
        )

        // Static note with no state behind it.
        JpCard(containerColor = MaterialTheme.colorScheme.surfaceVariant) {
            Text(
                Strings.tr(
                    "Note : un jeton encore utilisé au moment de son expiration est laissé intact (pas de coupure) ; le gardien le traite à sa prochaine exécution.",
                    "Note: a voucher still in use at its expiry is left untouched (no cut-off); the guard handles it on its next run.",
                ),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // Calls onBack only; no state is saved beyond the preference writes already done.
        OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium) {
            Text(Strings.back)
        }
    }
}

/**
 * Shared by the opening LaunchedEffect and the Retry action. It reports through callbacks so each
 * caller updates the screen's state the same way.
 */
private suspend fun refreshExpiryDiagnostics(
    routerRepository: RouterRepository,
    planRepository: PlanRepository,
    onResult: (ExpiryDiagnostics) -> Unit,
    onError: (String?) -> Unit,
) {
    // Connects first, since reading diagnostics needs a live router session.
    try {
        routerRepository.ensureConnected()
        // The result is delivered before the error is cleared, so the strip appears in the same
        // pass that hides the error card.
        onResult(planRepository.expiryDiagnostics())
        onError(null)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // On failure onResult is not called, so diagnostics keeps its previous value. After a
        // router change that value has already been reset to null.
        onError(e.message)
    }
}
