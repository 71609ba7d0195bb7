/*
 * Two Compose screens for hotspot plans: a create/edit form and a plan list. The form keeps every
 * field as remembered string state. When editing, it first loads the stored plan into that state.
 * On save it turns the strings back into typed values and saves the plan locally. New plans are
 * then pushed to the router unless the offline-mode preference is on. The list loads plans live
 * from the router, falls back to the local list on failure, and adds the expiry diagnostics. It
 * reloads after a router switch, a sync, a row action or a deletion. Small helpers convert between
 * a minute count and a value/unit pair.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.ExpiryDiagnostics
import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.domain.model.PlanExpiryMode
import com.obtelin.ticket.domain.model.PlanTimeType
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.navigation.LocalActiveRouterId
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import kotlin.math.max

/**
 * Builds the router's validity string from the value the user typed. Months are written as days at
 * 30 days per month, so 2 MONTHS gives "60d". Every other unit keeps its value and adds a
 * one-letter suffix, so 3 HOURS gives "3h".
 */
private fun validityString(value: Long, unit: ValidityUnit): String = when (unit) {
    ValidityUnit.MINUTES -> "${value}m"
    ValidityUnit.HOURS -> "${value}h"
    ValidityUnit.DAYS -> "${value}d"
    ValidityUnit.WEEKS -> "${value}w"
    ValidityUnit.MONTHS -> "${value * 30}d"
}

/**
 * Reverses the minute conversion that saving does, so an edited plan shows a value/unit pair. When
 * no unit gives an exact positive quotient, it falls back to MINUTES. For 0, every unit divides
 * evenly but the quotient is 0, so the result is (1, MINUTES). A negative count gives a negative
 * quotient, and coerceAtLeast turns it into 1.
 */
private fun decompose(durationMinutes: Long): Pair<Long, ValidityUnit> {
    // Sorting by minutes, largest first, makes the first match the coarsest unit that divides
    // exactly. A duration that is a whole number of both a large and a small unit is therefore
    // shown in the large one.
    ValidityUnit.entries.sortedByDescending { it.minutes }.firstOrNull { durationMinutes % it.minutes == 0L && durationMinutes / it.minutes > 0 }
        ?.let { u -> return durationMinutes / u.minutes to u }
    return durationMinutes.coerceAtLeast(1) to ValidityUnit.MINUTES
}

/**
 * Drops a trailing ".0" so whole prices show as 1000 rather than 1000.0, while 2.5 stays "2.5".
 * The whole-number test compares the value with its truncation to Long.
 */
internal fun trimNum(v: Double): String = if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()

/**
 * Shows the creation form when editId is null and edits that plan otherwise. onBack runs after a
 * save with no error, or on cancel.
 */
@Composable
fun PlanCreateScreen(editId: String? = null, onBack: () -> Unit = {}) {
    val plans = koinInject<PlanRepository>()
    val appPrefs = koinInject<AppPreferences>()
    val scope = rememberCoroutineScope()
    // These defaults describe a new one-hour plan. In edit mode they stay on screen until the
    // loaded plan replaces them.
    var name by remember { mutableStateOf("1 Heure") }
    var validityValue by remember { mutableStateOf("1") }
    var validityUnit by remember { mutableStateOf(ValidityUnit.HOURS) }
    var unitMenuOpen by remember { mutableStateOf(false) }
    var rateLimit by remember { mutableStateOf("2M/2M") }
    var price by remember { mutableStateOf("1000") }
    // An empty selling price means none, and it is saved as 0.0.
    var sellingPrice by remember { mutableStateOf("") }
    var lockUser by remember { mutableStateOf(false) }
    // Par défaut "Supprimer l'utilisateur" (REMOVE) + Time actif (ELAPSED).
    var expiryMode by remember { mutableStateOf(PlanExpiryMode.REMOVE) }
    var timeType by remember { mutableStateOf(PlanTimeType.ELAPSED) }
    var timeTypeMenuOpen by remember { mutableStateOf(false) }
    // Null for a new plan, so saving falls back to the trimmed name. Edit mode keeps the profile
    // name it loaded, so renaming a plan does not change that name.
    var routerProfileName by remember { mutableStateOf<String?>(null) }
    var expiryMenuOpen by remember { mutableStateOf(false) }
    var sharedUsers by remember { mutableStateOf("1") }
    var gracePeriod by remember { mutableStateOf("5m") }
    var addressPool by remember { mutableStateOf("") }
    var parentQueue by remember { mutableStateOf("") }
    // Holds both failure messages and the notice that the plan was saved but not synced. While it
    // is non-null after a save, the screen does not navigate back.
    var error by remember { mutableStateOf<String?>(null) }
    // Disables the button and switches its label. It is reset in finally, whatever the outcome.
    var saving by remember { mutableStateOf(false) }

    // Édition: précharge le plan existant (PlanRepository.getPlanForEdit).
    androidx.compose.runtime.LaunchedEffect(editId) {
        // The effect is keyed on editId, so it runs again if the id changes. For a new plan, or
        // when getPlanForEdit returns null, the form keeps its defaults.
        if (editId == null) return@LaunchedEffect
        plans.getPlanForEdit(editId)?.let { pe ->
            name = pe.name
            // decompose divides exactly, so value times unit minutes gives back the stored
            // minutes. Saving without touching the validity therefore keeps the same duration.
            val (vv, vu) = decompose(pe.durationMinutes)
            validityValue = vv.toString(); validityUnit = vu
            // Null optional fields become empty strings. Saving turns blank strings back into null
            // through ifBlank, so the round trip keeps them null.
            rateLimit = pe.rateLimit ?: ""
            price = trimNum(pe.price)
            sellingPrice = if (pe.sellingPrice > 0.0) trimNum(pe.sellingPrice) else ""
            lockUser = pe.lockUser
            expiryMode = pe.expiryMode
            timeType = pe.timeType
            sharedUsers = pe.sharedUsers.toString()
            gracePeriod = pe.gracePeriod
            addressPool = pe.addressPool ?: ""
            parentQueue = pe.parentQueue ?: ""
            routerProfileName = pe.routerProfileName
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        JpScreenHeader(if (editId == null) Strings.newPlan else Strings.editProfile)
        JpCard {
            // All field state lives in this screen. The card only gets the current values and
            // setter lambdas.
            PlanCreateCard(
                name = name, onName = { name = it },
                validityValue = validityValue, onValidityValue = { validityValue = it },
                unitMenuOpen = unitMenuOpen, onUnitMenuOpen = { unitMenuOpen = it },
                validityUnit = validityUnit, onValidityUnit = { validityUnit = it },
                timeTypeMenuOpen = timeTypeMenuOpen, onTimeTypeMenuOpen = { timeTypeMenuOpen = it },
                timeType = timeType, onTimeType = { timeType = it },
                rateLimit = rateLimit, onRateLimit = { rateLimit = it },
                price = price, onPrice = { price = it },
                appPrefs = appPrefs,
                sellingPrice = sellingPrice, onSellingPrice = { sellingPrice = it },
                lockUser = lockUser, onLockUser = { lockUser = it },
                sharedUsers = sharedUsers, onSharedUsers = { sharedUsers = it },
                expiryMode = expiryMode, onExpiryMode = { expiryMode = it },
                expiryMenuOpen = expiryMenuOpen, onExpiryMenuOpen = { expiryMenuOpen = it },
                gracePeriod = gracePeriod, onGracePeriod = { gracePeriod = it },
                addressPool = addressPool, onAddressPool = { addressPool = it },
                parentQueue = parentQueue, onParentQueue = { parentQueue = it },
                packs = voucherPacks(),
            )
        }
        // Renders whichever message the last save attempt left.
        error?.let { Text(it, color = ObteLinColors.success, style = MaterialTheme.typography.bodyMedium) }
        // A blank name makes the click do nothing. A validity that is not a number, or is below 1,
        // becomes 1: "0" or "abc" gives 1, and "3" gives 3 times the unit's minutes. dt is built
        // from the same valueMin, so the local duration and the router string agree.
        JpPrimaryButton(
            text = when {
                // The saving case is checked first, so the in-progress label wins in both create
                // and edit mode.
                saving -> Strings.creating
                editId == null -> Strings.addPlan
                else -> Strings.save
            },
            enabled = !saving,
            onClick = {
                if (name.isBlank()) return@JpPrimaryButton
                saving = true
                // Validité -> durée en minutes + chaîne de validité du routeur (1h, 7d...).
                val valueMin = max(validityValue.toLongOrNull() ?: 1L, 1L)
                val duration = valueMin * validityUnit.minutes
                val dt = validityString(valueMin, validityUnit)
                // Enregistre d'abord localement, puis (créations seules, hors mode offline)
                // pousse le profil vers le routeur.
                scope.launch {
                    try {
                        // Clears the message from an earlier attempt, which would otherwise keep
                        // blocking onBack.
                        error = null
                        if (editId != null) {
                            // Editing replaces the whole plan with one built from the form.
                            // Parsing is lenient: an unreadable price becomes 0.0, and a
                            // shared-users value of "0" or "x" becomes 1.
                            plans.updatePlan(InternetPlan(
                                id = editId, name = name.trim(), durationMinutes = duration,
                                price = price.toDoubleOrNull() ?: 0.0,
                                sellingPrice = sellingPrice.toDoubleOrNull() ?: 0.0,
                                rateLimit = rateLimit.ifBlank { null },
                                lockUser = lockUser, expiryMode = expiryMode, timeType = timeType,
                                sharedUsers = sharedUsers.toIntOrNull()?.coerceAtLeast(1) ?: 1,
                                gracePeriod = gracePeriod,
                                addressPool = addressPool.ifBlank { null },
                                parentQueue = parentQueue.ifBlank { null },
                                routerProfileName = routerProfileName ?: name.trim(),
                            ))
                        } else {
                            // Creation receives the same leniently parsed fields, passed as
                            // separate arguments with no id.
                            plans.createPlan(
                                name = name.trim(),
                                durationMinutes = duration,
                                price = price.toDoubleOrNull() ?: 0.0,
                                sellingPrice = sellingPrice.toDoubleOrNull() ?: 0.0,
                                rateLimit = rateLimit.ifBlank { null },
                                lockUser = lockUser,
                                expiryMode = expiryMode,
                                timeType = timeType,
                                sharedUsers = sharedUsers.toIntOrNull()?.coerceAtLeast(1) ?: 1,
                                gracePeriod = gracePeriod,
                                addressPool = addressPool.ifBlank { null },
                                parentQueue = parentQueue.ifBlank { null },
                                routerProfileName = routerProfileName ?: name.trim(),
                            )
                        }
                        // Only new plans are pushed, and only when the offline preference is
                        // false. first() suspends until that flow emits a value. Edits are never
                        // pushed from this screen.
                        if (editId == null && !appPrefs.isOfflineMode.first()) {
                            // runCatching contains a push failure. The local plan stays saved, the
                            // notice is set, and the screen stays open so the user sees it.
                            runCatching {
                                // onLogout and expmode are sent only when dt is non-blank.
                                plans.pushPlanToRouter(
                                    rateLimit = rateLimit.ifBlank { null },
                                    sellingPrice = sellingPrice.toDoubleOrNull() ?: 0.0,
                                    // on_logout + expmode si validité renseignée.
                                    validity = dt,
                                    onLogout = if (dt.isNotBlank()) expiryMode.onLogout else null,
                                    expmode = if (dt.isNotBlank()) expiryMode.wire else null,
                                    lockUser = lockUser,
                                    sharedUsers = sharedUsers.toIntOrNull()?.coerceAtLeast(1) ?: 1,
                                    timeType = timeType,
                                    name = name.trim(),
                                )
                            }.onFailure {
                                // Setting error here is what keeps the onBack check below from
                                // running.
                                error = "Forfait créé localement. Profil MikroTik non synchronisé."
                            }
                        }
                        // Leaves the screen only when the push, if any, did not fail.
                        if (error == null) onBack()
                    } catch (e: Exception) {
                        // Receives exceptions from the local create or update and from reading the
                        // offline preference. A push failure never reaches here because
                        // runCatching catches it.
                        error = e.message ?: "Erreur lors de la création du forfait."
                    } finally {
                        saving = false
                    }
                }
            },
        )
        OutlinedButton(
            onClick = onBack,
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
        ) { Text(Strings.cancel) }
    }
}

/**
 * Lists plans. onEdit receives the plan id, and onAdd opens plan creation.
 */
@Composable
fun PlansScreen(
    onBack: () -> Unit = {},
    onEdit: (String) -> Unit = {},
    onAdd: () -> Unit = {},
) {
    val plans = koinInject<PlanRepository>()
    val mikroTik = koinInject<RouterRepository>()
    val appPrefs = koinInject<AppPreferences>()
    val scope = rememberCoroutineScope()
    var items by remember { mutableStateOf<List<InternetPlan>>(emptyList()) }
    // Names of the profiles the expiry diagnostics report as active. The same set is passed to
    // every row.
    var routerExpiryProfiles by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Horloge du routeur jugée fausse par le diagnostic d'expiration.
    var clockWarning by remember { mutableStateOf(false) }
    // Sync, row actions and deletions all write this one message, so the latest write wins.
    var notice by remember { mutableStateOf<String?>(null) }
    // Kept here rather than in the sync item, so the saving state belongs to the screen.
    var isSaving by remember { mutableStateOf(false) }
    // Forfait en attente de confirmation de suppression.
    var deletingPlan by remember { mutableStateOf<InternetPlan?>(null) }
    val activeRouterId = LocalActiveRouterId.current

    // Recharge les forfaits depuis le routeur (repli sur la liste locale) puis le diagnostic d'expiration.
    fun refresh() {
        // Connects, lists and then fetches diagnostics, one after another in a single coroutine. A
        // failed live listing falls back to the local list, and the diagnostics still run. Each
        // call starts a new coroutine, so when calls overlap, the one that finishes last sets the
        // state.
        scope.launch {
            mikroTik.ensureConnected()
            plans.listPlansLive()
                .onSuccess { items = it }
                .onFailure { items = plans.listPlans() }
            val diagnostics: ExpiryDiagnostics = plans.expiryDiagnostics()
            routerExpiryProfiles = diagnostics.activeProfiles
            clockWarning = diagnostics.clockLooksWrong
        }
    }

    // Keyed on the active router id, so switching routers reloads the list instead of showing the
    // previous router's plans.
    LaunchedEffect(activeRouterId) { refresh() }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        item { PlansHeaderItem(onRefresh = { refresh() }) }
        // Avertissement si l'horloge du routeur semble fausse.
        if (clockWarning) {
            item { PlansClockWarning(onAdd) }
        }
        item { PlansActions(onBack = onBack) }
        item {
            PlansSyncItem(
                scope = scope,
                appPrefs = appPrefs,
                plans = plans,
                isSaving = isSaving,
                onSaving = { isSaving = it },
                onMessage = { notice = it },
                onRefresh = { refresh() },
            )
        }
        item {
            PlansSecondaryItem(onAdd)
        }
        // Message d'état (erreur / succès).
        item { notice?.let { n -> Text(n, color = ObteLinColors.success, style = MaterialTheme.typography.bodyMedium) } }
        // The placeholder also appears before the first load finishes, because items starts empty.
        if (items.isEmpty()) {
            item { PlansEmptyItem() }
        }
        // Rows are keyed by plan id, so they keep their identity across refreshes. LazyColumn
        // requires unique keys, so two plans with the same id would fail here.
        items(items, key = { it.id }) { plan ->
            PlanRow(
                plan = plan,
                onEdit = onEdit,
                onDelete = { deletingPlan = plan },
                routerExpiryProfiles = routerExpiryProfiles,
                onMessage = { notice = it },
                onRefresh = { refresh() },
            )
        }
    }

    // The dialog shows while deletingPlan is set. Each delete button clears it before launching,
    // so the dialog closes at once and the coroutine works on the plan the lambda captured.
    deletingPlan?.let { plan ->
        AlertDialog(
            onDismissRequest = { deletingPlan = null },
            confirmButton = {
                TextButton(onClick = {
                    deletingPlan = null
                    scope.launch {
                        // Deletes from the router as well. notice becomes the exception message,
                        // or null on success, which clears an older notice. The list refreshes
                        // after either outcome.
                        notice = runCatching { plans.deletePlan(plan.id, removeFromRouter = true) }
                            .exceptionOrNull()?.message
                        refresh()
                    }
                }) { Text(Strings.delete) }
            },
            dismissButton = {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs),
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(onClick = {
                        deletingPlan = null
                        scope.launch {
                            // Same flow as the button above, but removeFromRouter is false, so
                            // only the local list changes.
                            notice = runCatching { plans.deletePlan(plan.id, removeFromRouter = false) }
                                .exceptionOrNull()?.message
                            refresh()
                        }
                    }) { Text("Supprimer localement") }
                    // Closes the dialog without deleting anything.
                    TextButton(onClick = { deletingPlan = null }) { Text(Strings.cancel) }
                }
            },
            title = { Text("${Strings.delete} : ${plan.name}") },
            text = { Text("Le forfait sera retiré de la liste.") },
        )
    }
}

/** Forfaits prédéfinis proposés à la création. */
internal fun voucherPacks(): List<VoucherPack> = listOf(
    VoucherPack("1 Heure", 60, 500.0, "2M/2M", "1h"),
    VoucherPack("3 Heures", 180, 1000.0, "3M/3M", "3h"),
    VoucherPack("1 Jour", 1440, 2000.0, "4M/4M", "1d"),
    VoucherPack("1 Semaine", 10080, 10000.0, "5M/5M", "7d"),
    VoucherPack("1 Mois", 43200, 30000.0, "6M/6M", "30d"),
)
