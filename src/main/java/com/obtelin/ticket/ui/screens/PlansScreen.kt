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
import com.obtelin.ticket.data.repository.createPlan
import com.obtelin.ticket.data.repository.pushPlanToRouter
import com.obtelin.ticket.data.repository.updatePlan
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
    // loaded plan replaces them. The form parts and the save share these holders.
    val name = remember { mutableStateOf("1 Heure") }
    val validityValue = remember { mutableStateOf("1") }
    val validityUnit = remember { mutableStateOf(ValidityUnit.HOURS) }
    val unitMenuOpen = remember { mutableStateOf(false) }
    val rateLimit = remember { mutableStateOf("2M/2M") }
    val price = remember { mutableStateOf("1000") }
    // An empty selling price means none, and it is saved as 0.0.
    val sellingPrice = remember { mutableStateOf("") }
    val lockUser = remember { mutableStateOf(false) }
    // Par défaut "Supprimer l'utilisateur" (REMOVE) + Time actif (ELAPSED).
    val expiryMode = remember { mutableStateOf(PlanExpiryMode.REMOVE) }
    val timeType = remember { mutableStateOf(PlanTimeType.ELAPSED) }
    val timeTypeMenuOpen = remember { mutableStateOf(false) }
    // Null for a new plan, so saving falls back to the trimmed name. Edit mode keeps the profile
    // name it loaded, so renaming a plan does not change that name.
    val routerProfileName = remember { mutableStateOf<String?>(null) }
    val showAdvanced = remember { mutableStateOf(false) }
    val sharedUsers = remember { mutableStateOf("1") }
    val gracePeriod = remember { mutableStateOf("5m") }
    val addressPool = remember { mutableStateOf("") }
    val parentQueue = remember { mutableStateOf("") }
    // Holds both failure messages and the notice that the plan was saved but not synced. While it
    // is non-null after a save, the screen does not navigate back.
    val error = remember { mutableStateOf<String?>(null) }
    // Disables the button and switches its label. It is reset in finally, whatever the outcome.
    val saving = remember { mutableStateOf(false) }

    // Édition: précharge le plan existant (PlanRepository.getPlanForEdit).
    androidx.compose.runtime.LaunchedEffect(editId) {
        // The effect is keyed on editId, so it runs again if the id changes. For a new plan, or
        // when getPlanForEdit returns null, the form keeps its defaults.
        if (editId == null) return@LaunchedEffect
        plans.getPlanForEdit(editId)?.let { pe ->
            name.value = pe.name
            // decompose divides exactly, so value times unit minutes gives back the stored
            // minutes. Saving without touching the validity therefore keeps the same duration.
            val (vv, vu) = decompose(pe.durationMinutes)
            validityValue.value = vv.toString(); validityUnit.value = vu
            // Null optional fields become empty strings. Saving turns blank strings back into null,
            // so the round trip keeps them null.
            rateLimit.value = pe.rateLimit ?: ""
            price.value = trimNum(pe.price)
            sellingPrice.value = if (pe.sellingPrice > 0.0) trimNum(pe.sellingPrice) else ""
            lockUser.value = pe.lockUser
            expiryMode.value = pe.expiryMode
            timeType.value = pe.timeType
            sharedUsers.value = pe.sharedUsers.toString()
            gracePeriod.value = pe.gracePeriod
            addressPool.value = pe.addressPool ?: ""
            parentQueue.value = pe.parentQueue ?: ""
            routerProfileName.value = pe.routerProfileName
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
            // All field state lives in this screen. The form part only gets the holders.
            PlanCreateSectionContent(
                name, validityValue, unitMenuOpen, validityUnit, timeTypeMenuOpen, timeType,
                rateLimit, price, appPrefs, sellingPrice, lockUser, sharedUsers, expiryMode,
                showAdvanced, gracePeriod, addressPool, parentQueue,
            )(this)
        }
        // Renders whichever message the last save attempt left.
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
        // A blank name makes the click do nothing. A validity that is not a number, or is below 1,
        // becomes 1: "0" or "abc" gives 1, and "3" gives 3 times the unit's minutes. dt is built
        // from the same valueMin, so the local duration and the router string agree.
        JpPrimaryButton(
            text = when {
                // The saving case is checked first, so the in-progress label wins in both create
                // and edit mode.
                saving.value -> Strings.creating
                editId == null -> Strings.addPlan
                else -> Strings.save
            },
            enabled = !saving.value,
            onClick = {
                if (name.value.isBlank()) return@JpPrimaryButton
                saving.value = true
                // Validité -> durée en minutes + chaîne de validité du routeur (1h, 7d...).
                val valueMin = max(validityValue.value.toLongOrNull() ?: 1L, 1L)
                val duration = valueMin * validityUnit.value.minutes
                val dt = validityString(valueMin, validityUnit.value)
                // Enregistre d'abord localement, puis (créations seules, hors mode offline)
                // pousse le profil vers le routeur.
                scope.launch {
                    try {
                        // Clears the message from an earlier attempt, which would otherwise keep
                        // blocking onBack.
                        error.value = null
                        if (editId != null) {
                            // Editing replaces the whole plan with one built from the form.
                            // Parsing is lenient: an unreadable price becomes 0.0, and a
                            // shared-users value of "0" or "x" becomes 1.
                            plans.updatePlan(InternetPlan(
                                id = editId, name = name.value.trim(), durationMinutes = duration,
                                price = price.value.toDoubleOrNull() ?: 0.0,
                                sellingPrice = sellingPrice.value.toDoubleOrNull() ?: 0.0,
                                rateLimit = rateLimit.value.ifBlank { null },
                                lockUser = lockUser.value, expiryMode = expiryMode.value, timeType = timeType.value,
                                sharedUsers = sharedUsers.value.toIntOrNull()?.coerceAtLeast(1) ?: 1,
                                gracePeriod = gracePeriod.value,
                                addressPool = addressPool.value.ifBlank { null },
                                parentQueue = parentQueue.value.ifBlank { null },
                                routerProfileName = routerProfileName.value ?: name.value.trim(),
                            ))
                        } else {
                            // Creation receives the same leniently parsed fields, passed as
                            // separate arguments with no id.
                            plans.createPlan(
                                name = name.value.trim(),
                                durationMinutes = duration,
                                price = price.value.toDoubleOrNull() ?: 0.0,
                                sellingPrice = sellingPrice.value.toDoubleOrNull() ?: 0.0,
                                rateLimit = rateLimit.value.ifBlank { null },
                                lockUser = lockUser.value,
                                expiryMode = expiryMode.value,
                                timeType = timeType.value,
                                sharedUsers = sharedUsers.value.toIntOrNull()?.coerceAtLeast(1) ?: 1,
                                gracePeriod = gracePeriod.value,
                                addressPool = addressPool.value.ifBlank { null },
                                parentQueue = parentQueue.value.ifBlank { null },
                                routerProfileName = routerProfileName.value ?: name.value.trim(),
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
                                    rateLimit = rateLimit.value.ifBlank { null },
                                    sellingPrice = sellingPrice.value.toDoubleOrNull() ?: 0.0,
                                    // on_logout + expmode si validité renseignée.
                                    validity = dt,
                                    onLogout = if (dt.isNotBlank()) expiryMode.value.onLogout else null,
                                    expmode = if (dt.isNotBlank()) expiryMode.value.wire else null,
                                    lockUser = lockUser.value,
                                    sharedUsers = sharedUsers.value.toIntOrNull()?.coerceAtLeast(1) ?: 1,
                                    timeType = timeType.value,
                                    name = name.value.trim(),
                                )
                            }.onFailure {
                                // Setting error here is what keeps the onBack check below from
                                // running.
                                error.value = "Forfait créé localement. Profil MikroTik non synchronisé."
                            }
                        }
                        // Leaves the screen only when the push, if any, did not fail.
                        if (error.value == null) onBack()
                    } catch (e: Exception) {
                        // Receives exceptions from the local create or update and from reading the
                        // offline preference. A push failure never reaches here because
                        // runCatching catches it.
                        error.value = e.message ?: "Erreur lors de la création du forfait."
                    } finally {
                        saving.value = false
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
 * Lists plans. onBack leaves the list, onEditPlan receives the plan id, onCreatePlan opens plan
 * creation and onExpiryPlan opens the expiry screen from the clock warning.
 */
@Composable
fun PlansScreen(
    onBack: () -> Unit = {},
    onCreatePlan: () -> Unit = {},
    onEditPlan: (String) -> Unit = {},
    onExpiryPlan: () -> Unit = {},
) {
    val plans = koinInject<PlanRepository>()
    val mikroTik = koinInject<RouterRepository>()
    val appPrefs = koinInject<AppPreferences>()
    val scope = rememberCoroutineScope()
    // The list parts share these holders, so what one part writes the others read.
    val items = remember { mutableStateOf<List<InternetPlan>>(emptyList()) }
    // Names of the profiles the expiry diagnostics report as active. The same set is passed to
    // every row.
    val routerExpiryProfiles = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Horloge du routeur jugée fausse par le diagnostic d'expiration.
    val clockWarning = remember { mutableStateOf(false) }
    // Sync, row actions and deletions all write this one message, so the latest write wins.
    val notice = remember { mutableStateOf<String?>(null) }
    // Kept here rather than in the packs item, so the saving state belongs to the screen.
    val isSaving = remember { mutableStateOf(false) }
    // Forfait en attente de confirmation de suppression.
    val deletingPlan = remember { mutableStateOf<InternetPlan?>(null) }
    val activeRouterId = LocalActiveRouterId.current

    // Keyed on the active router id, so switching routers reloads the list instead of showing the
    // previous router's plans.
    LaunchedEffect(activeRouterId) {
        refresh(scope, mikroTik, plans, items, routerExpiryProfiles, clockWarning)
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        item { PlansScreenHeaderItem(items, scope, mikroTik, plans, routerExpiryProfiles, clockWarning)(this) }
        // Avertissement si l'horloge du routeur semble fausse.
        if (clockWarning.value) {
            item { PlansScreenExpiryItem(onExpiryPlan)(this) }
        }
        item { PlansActions(onBack = onBack) }
        item { PlansScreenCreateItem(onCreatePlan)(this) }
        item {
            with(CreateVoucherPacksItem(scope, appPrefs, plans, mikroTik, isSaving, notice, items, routerExpiryProfiles, clockWarning)) {
                Content()
            }
        }
        // Message d'état (erreur / succès).
        item { notice.value?.let { n -> Text(n, color = ObteLinColors.success, style = MaterialTheme.typography.bodyMedium) } }
        // The placeholder also appears before the first load finishes, because items starts empty.
        if (items.value.isEmpty()) {
            item { PlansEmptyItem() }
        }
        // Rows are keyed by plan id, so they keep their identity across refreshes. LazyColumn
        // requires unique keys, so two plans with the same id would fail here.
        items(items.value, key = { it.id }) { plan ->
            PlanItem(plan, routerExpiryProfiles, onEditPlan, deletingPlan, scope, mikroTik, plans, notice, items, clockWarning)
        }
    }

    // The dialog shows while deletingPlan is set. Each delete button clears it before launching,
    // so the dialog closes at once and the coroutine works on the plan the lambda captured.
    deletingPlan.value?.let { plan ->
        AlertDialog(
            onDismissRequest = { deletingPlan.value = null },
            // Deletes the plan with its vouchers and its router profile.
            confirmButton = {
                DeletePlanButton(scope, plans, plan, mikroTik, deletingPlan, items, routerExpiryProfiles, clockWarning, notice)
            },
            dismissButton = {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs),
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(onClick = {
                        deletingPlan.value = null
                        scope.launch {
                            // Only the local list changes; the router keeps the profile. notice
                            // becomes the exception message, or null on success, which clears an
                            // older notice. The list refreshes after either outcome.
                            notice.value = runCatching { plans.deletePlan(plan.id) }
                                .exceptionOrNull()?.message
                            refresh(scope, mikroTik, plans, items, routerExpiryProfiles, clockWarning)
                        }
                    }) { Text("Supprimer localement") }
                    // Closes the dialog without deleting anything.
                    TextButton(onClick = { deletingPlan.value = null }) { Text(Strings.cancel) }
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

/** The list's way back, handed by the route. */
@Composable
private fun PlansActions(onBack: () -> Unit) {
    OutlinedButton(
        onClick = onBack,
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
    ) { Text(Strings.back) }
}

/** Muted line in place of the plan cards while the list is empty. */
@Composable
private fun PlansEmptyItem() {
    Text(
        Strings.tr("Aucun forfait pour l'instant : créez-en un ou ajoutez les forfaits prédéfinis.", "No plans yet: create one or add the preset plans."),
        color = ObteLinColors.textMuted,
        style = MaterialTheme.typography.bodyMedium,
    )
}
