/*
 * Renders the LazyColumn button that applies the FUP and then refreshes the screen. A click turns
 * the entered thresholds into rules, sets busy and starts a coroutine in scope. That coroutine
 * calls fup.enforce and shows a success or failure message. On success it binds site filtering to
 * the first host's netName. It then reloads profiles, status, filters and the category selection
 * while loading is set. All of this state is MutableState owned by the caller, and the label and
 * enabled flag follow busy.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.launch

/** Bouton « Appliquer le FUP » de la LazyColumn. */
internal class ApplyFupButtonItem(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val fup: com.obtelin.ticket.data.fup.FupService,
    private val repo: com.obtelin.ticket.data.repository.RouterRepository,
    private val sites: com.obtelin.ticket.data.fup.SiteFilterService,
    private val busy: MutableState<Boolean>,
    private val thresholds: androidx.compose.runtime.snapshots.SnapshotStateMap<String, String>,
    private val down: MutableState<String?>,
    private val up: MutableState<String?>,
    private val message: MutableState<Pair<Boolean, String>?>,
    private val loading: MutableState<Boolean>,
    private val profiles: MutableState<List<String>?>,
    private val status: MutableState<com.obtelin.ticket.data.fup.FupService.Status?>,
    private val filters: MutableState<Map<String, com.obtelin.ticket.data.fup.SiteFilterService.ProfileFilter>>,
    private val selected: MutableState<String?>,
    private val cats: MutableState<Set<String>>,
    private val custom: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: androidx.compose.foundation.lazy.LazyItemScope) {
        run {
            com.obtelin.ticket.ui.components.JpPrimaryButton(
                label = Strings.tr(
                    if (busy.value) "Application…" else
                        "Appliquer le FUP", if (busy.value) "Applying…" else "Apply FUP"
                ),
                // Le gestionnaire n'est recréé que si la portée ou les services changent.
                onClick = remember(scope, fup, repo, sites) {
                    {
                        // Ne garde que les seuils convertibles en Go
                        val rules = thresholds.mapNotNull { (d, gb) ->
                            val v = com.obtelin.ticket.data.fup.FupService.parseGb(gb)
                            // Entries whose value parseGb cannot convert (it returns null) are
                            // dropped. An empty map or all-bad input still sends an empty rule
                            // list to enforce.
                            if (v != null) com.obtelin.ticket.data.fup.FupService.Rule(d, v) else null
                        }
                        // Set before launching so the next recomposition disables the button and
                        // switches the label, which blocks a second submit.
                        busy.value = true
                        scope.launch {
                            // Clears the previous result so a stale message is not shown during
                            // enforcement.
                            message.value = null
                            // 1) Applique sur le routeur.
                            val r = fup.enforce(rules, down.value?.trim(), up.value?.trim())
                            message.value = r.fold(
                                onSuccess = {
                                    true to Strings.tr(
                                        "FUP enregistré sur le routeur ✓",
                                        "FUP saved to the router ✓")
                                },
                                onFailure = {
                                    false to Strings.tr(
                                        "Échec : ${it.message}",
                                        "Failed: ${it.message}")
                                }
                            )
                            // 2) Applique le filtrage par site.
                            if (r.isSuccess) {
                                // Runs only after a successful enforce. Errors from getHosts are
                                // swallowed, and no host or a null netName skips binding.
                                runCatching { repo.getHosts().firstOrNull() }
                                    .getOrNull()?.netName?.let { sites.ensureBound(it) }
                            }
                            // Cleared before the reload, so the button is enabled again while
                            // loading is still true.
                            busy.value = false
                            // 3) Recharge pour refléter l'état réel en base.
                            loading.value = true
                            // A failed ruleGroups call yields an empty list, so profiles are
                            // emptied rather than kept.
                            val bg = repo.ruleGroups().getOrNull() ?: emptyList<String>()
                            profiles.value = bg
                            status.value = fup.status()
                            filters.value = sites.getFilters(bg)
                            // Keeps the user's choice. It picks the first group only when nothing
                            // is selected, and stays null when there are no groups.
                            if (selected.value == null) selected.value = bg.firstOrNull()
                            // préremplit le sélecteur avec les catégories réellement bloquées
                            val activeCats = filters.value[selected.value]?.categories ?: emptySet()
                            cats.value = activeCats
                            // Custom text is overwritten only when categories are active. For
                            // example, {"b","a"} becomes "a,b", while an empty set leaves the
                            // typed text alone.
                            if (activeCats.isNotEmpty()) custom.value = activeCats.sorted().joinToString(",")
                            loading.value = false
                            Unit
                        }
                        // Returns Unit instead of the Job, so the lambda's result is discarded.
                        Unit
                    }
                },
                enabled = !busy.value
            )
            Unit
        }
    }
}
